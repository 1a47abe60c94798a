package org.spongycastle.jcajce;

import java.io.IOException;
import java.security.AlgorithmParameters;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Primitive;

/**
 * Utility methods for moving ASN.1 parameters in and out of JCA objects.
 */
public class JcaJceUtils
{

    /**
     * Only static helpers are offered, so instances are never created.
     */
    private JcaJceUtils()
    {

    }

    /**
     * Extract underlying ASN.1 parameters from a parameters object. It tries:
     * <ul>
     *     <li>AlgorithmParameters.getEncoded("ASN.1")</li>
     *     <li>AlgorithmParameters.getEncoded()</li>
     * </ul>
     *
     * @param params   AlgorithmParameters object to extract the ASN.1 from.
     * @return the parsed ASN.1 parameters.
     * @throws IOException if the encoding cannot be parsed.
     */
    public static ASN1Encodable extractParameters(AlgorithmParameters  params)
        throws IOException
    {
        ASN1Primitive parmObj;

        // Asking for the "ASN.1" format explicitly can throw on providers that do not support it.
        // Any exception here falls back to the provider's default encoding.
        try
        {
            // Enforce the use of an ASN.1 encoding
            parmObj = ASN1Primitive.fromByteArray(params.getEncoded("ASN.1"));
        }
        catch (Exception e)
        {
            // Errors from the fallback are not caught, so an unparseable encoding reaches the
            // caller as IOException.
            parmObj = ASN1Primitive.fromByteArray(params.getEncoded());
        }

        return parmObj;
    }

    /**
     * Load the enclosed parameters into a parameter object. It tries:
     * <ul>
     *     <li>AlgorithmParameters.init(encoding, "ASN.1")</li>
     *     <li>AlgorithmParameters.init(encoding)</li>
     * </ul>
     *
     * @param params AlgorithmParameters object we are loading parameters into.
     * @param paramsEncoding ASN.1 structure carrying the parameters.
     * @throws IOException if the parameters cannot be encoded or loaded.
     */
    public static void loadParameters(AlgorithmParameters  params, ASN1Encodable paramsEncoding)
        throws IOException
    {
        // Same two-step order as extractParameters: explicit "ASN.1" format first, then the
        // provider default.
        try
        {
            params.init(paramsEncoding.toASN1Primitive().getEncoded(), "ASN.1");
        }
        catch (Exception ex)
        {
            // Failures on this second attempt propagate to the caller.
            params.init(paramsEncoding.toASN1Primitive().getEncoded());
        }
    }
}
