package unnamed;

class HitCounter {
    int count = 0;

    public void increment() {
        this.count++;
    }

    public int get() {
        return this.count;
    }
}
