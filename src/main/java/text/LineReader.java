package text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class LineReader {

    private final BufferedReader reader;

    public LineReader(Reader reader) {
        this.reader = new BufferedReader(reader);
    }

    // the next line without its terminator, null at the end
    public String readLine() throws IOException {
        return reader.readLine();
    }

    public boolean isAtEnd() throws IOException {
        reader.mark(1);
        if (reader.read() == -1) {
            return true;
        }
        reader.reset();
        return false;
    }
}
