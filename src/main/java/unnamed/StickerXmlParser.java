package unnamed;

import android.util.Log;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Expects a stickers root holding family elements with name and resource attributes. Each family
 * holds sticker elements with uri, name and resource children.
 */
public class StickerXmlParser {

    // region private classes

    private static class StickerEntry {
        public String uri;
        public String name;
        public String resource;
    }

    private static class StickerFamily {
        public String name;
        public String resourceName;
        public List<StickerEntry> stickers;
    }

    // endregion

    // region parsing

    public void readStickers(ResourceStickerCatalog catalog, XmlPullParser parser) {
        List<StickerFamily> families;
        try {
            // Advances exactly two events and expects the stickers start tag there; otherwise
            // require in readFamilies throws.
            parser.next();
            parser.next();
            families = readFamilies(parser);
        } catch (XmlPullParserException | IOException error) {
            Log.e("stickers", "failed to read xml", error);
            // Any parse error registers nothing, not even the families read before it.
            families = null;
        }

        if (families == null)
            return;

        for (StickerFamily family : families) {
            // With null type and package, getIdentifier needs a fully qualified
            // "package:type/entry" name and returns 0 when nothing matches.
            int id = catalog.getResources().getIdentifier(family.resourceName, null, null);
            if (id == 0) {
                Log2.log("stickers", "no resource with identifier " + family.resourceName);
            } else {
                // The family image goes in under the family name. A missing resource is logged,
                // and its stickers are still processed.
                catalog.register(family.name, id);
            }
            for (StickerEntry entry : family.stickers) {
                id = catalog.getResources().getIdentifier(entry.resource, null, null);
                if (id == 0) {
                    Log2.log("stickers", "no resource with identifier " + entry.resource);
                } else {
                    // Stickers are keyed by their uri text.
                    catalog.registerInFamily(entry.uri, id, family.name);
                }
            }
        }
    }

    private List<StickerFamily> readFamilies(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "stickers");
        LinkedList<StickerFamily> entries = new LinkedList<>();
        // Stops at the end tag of the current element; unknown children are skipped whole.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("family")) {
                entries.add(readFamily(parser));
            } else {
                skip(parser);
            }
        }
        return entries;
    }

    private StickerFamily readFamily(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "family");
        StickerFamily entry = new StickerFamily();
        // An absent attribute reads as null.
        entry.name = parser.getAttributeValue(null, "name");
        entry.resourceName = parser.getAttributeValue(null, "resource");
        entry.stickers = new LinkedList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("sticker")) {
                entry.stickers.add(readSticker(parser));
            } else {
                skip(parser);
            }
        }
        return entry;
    }

    private StickerEntry readSticker(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "sticker");
        StickerEntry entry = new StickerEntry();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "uri":
                    entry.uri = readText("uri", parser);
                    break;
                case "name":
                    entry.name = readText("name", parser);
                    break;
                case "resource":
                    entry.resource = readText("resource", parser);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        return entry;
    }

    private String readText(String tag, XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        // An empty element returns "". The parser ends on the element's end tag either way.
        String text = "";
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, tag);
        return text;
    }

    /**
     * Must start on a start tag and leaves the parser on its matching end tag, so the caller's
     * next() reaches the sibling. Example <a><b/></a>: depth goes 1, 2, 1, 0.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    // endregion

}
