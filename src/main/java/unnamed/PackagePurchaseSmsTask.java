/*
 * Background task that publishes a localized progress message, then sends the purchase request for
 * a package through the KeyValueWriter service. It produces no result value.
 */
package unnamed;

import net.jalvovia.KeyValueWriter;
import net.jalvovia.ProtocolException;
import tasks.AsyncTask2;
import tasks.TaskCancelledException;
import tasks.TaskFailedException;
import tasks.TaskInterruptedException;
import util.StringUtils;

// task sending the SMS for a package purchase
class PackagePurchaseSmsTask
	extends AsyncTask2
{
	private static final String LISTENER_URL =
		"https://" + AppConfig.hostName + "/tks-test/listener.ashx";

	private String msisdn;
	private ManggaPackage packageData;

	/**
	 * Rejects a null or empty msisdn and a null package up front, so run never sees them.
	 */
	public PackagePurchaseSmsTask(String msisdn, ManggaPackage packageData)
	{
		if (StringUtils.isNullOrEmpty(msisdn))
			throw new IllegalArgumentException("msisdn must be specified");
		if (packageData == null)
			throw new IllegalArgumentException("manggaPackage must be specified");

		this.msisdn = msisdn;
		this.packageData = packageData;
	}

	@Override
	protected void run()
		throws Throwable
	{
		publishProgress(
			LocalizedStrings.getString("message.packagePurchaseSendingSms"));

        try {
            KeyValueWriter sender = (KeyValueWriter) ServiceContainer.resolve(KeyValueWriter.class);
            // The value is "REG " followed by the package id and "AR"; package id 12 gives "REG
            // 12AR".
            sender.putValue("5550", "REG "+packageData.getPackageId()+"AR");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new Error("SMSSender not registerd in container.");
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw new Error("SMSSender not registerd in container.");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

	@Override
	public Object getResult()
		throws TaskFailedException, TaskCancelledException, TaskInterruptedException
	{
		// checkResult raises any failure, cancellation or interruption; otherwise the result is
		// null.
		checkResult();
		return null;
	}
}
