package unnamed;

// ObjectStore keeps one instance and never calls it.
public class Codec {
}
