/*
 * A fixed set of MIME type values that compare by their string. fromMimeType maps a string back to
 * a constant, but it recognises only JPEG and PNG and falls back to the octet-stream type.
 */
package sasl;

public final class ContentType
{
    public static final ContentType OCTET_STREAM = new ContentType("application/octet-stream");
    public static final ContentType IMAGE_JPEG = new ContentType("image/jpeg");
    public static final ContentType IMAGE_PNG = new ContentType("image/png");
    public static final ContentType AUDIO_VOICE = new ContentType("audio/voice");
    
    public static final ContentType EMPTY = new ContentType("");

    private String mimeType;

    /**
     * Private, so instances come only from the static constants.
     */
    private ContentType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    @Override
    public boolean equals(Object o)
    {
        if(!(o instanceof ContentType)) return false;
        return mimeType.equals(((ContentType)o).mimeType);
    }
    
    /**
     * Null or any other string, for example "audio/voice", yields OCTET_STREAM.
     */
    public static ContentType fromMimeType(String s)
    {
        if(IMAGE_JPEG.mimeType.equals(s)) return IMAGE_JPEG;
        if(IMAGE_PNG.mimeType.equals(s)) return IMAGE_PNG;
        return OCTET_STREAM;
    }
    
    @Override
    public String toString()
    {
        return mimeType;
    }

}
