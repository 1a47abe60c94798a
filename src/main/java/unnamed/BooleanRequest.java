package unnamed;

import transport.Listener;
import transport.SendResult;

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
    public SendResult send(String code, String number, long l, Listener listener)
    {
        request = new MsisdnVerifyTask(code, number);
        request.setListener(listener);
        request.setTimeout(l);
        return request;
    }

    @Override
    public boolean isConnected()
            throws Throwable
    {
        Object obj = request.getResult();
        if (obj instanceof Boolean)
            return (Boolean) obj;
        return false;
    }
}
