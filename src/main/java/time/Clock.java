package time;

public interface Clock {

    // current time in milliseconds since the epoch
    long now();
}
