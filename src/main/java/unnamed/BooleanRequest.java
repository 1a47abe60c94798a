/*
 * Adapts an MsisdnVerifyTask to the Sender interface. send builds and starts a new task and keeps
 * it, and getHost, getUser and isConnected all read from that last task, so send must run before
 * any of them.
 */
package unnamed;

import tasks.TaskCallback;
import tasks.AsyncTask2;

public class BooleanRequest
        implements Sender
{
    private MsisdnVerifyTask request;

    @Override
    public String getHost()
    {
        return request.getActivationCode();
    }

    @Override
    public String getUser()
    {
        return request.getPhoneNumber();
    }

    @Override
    public AsyncTask2 send(String code, String number, long l, TaskCallback listener)
    {
        request = new MsisdnVerifyTask(code, number);
        request.setCallback(listener);
        request.start(l);
        return request;
    }

    @Override
    public boolean isConnected()
            throws Throwable
    {
        // Any result that is not a Boolean, null included, counts as not connected.
        Object obj = request.getResult();
        if (obj instanceof Boolean)
            return (Boolean) obj;
        return false;
    }
}
