package unnamed;

import tasks.AsyncTask2;
import tasks.TaskCancelledException;
import tasks.TaskFailedException;
import tasks.TaskInterruptedException;

/**
 * Verifies a phone number with its activation code at the product's server (endpoint "verify" at
 * AppConfig.serverUrl, through the ServerClient): the message is the number and the code, one a line; the answer's
 * "code:" lines are status codes, passed on as progress; the number is verified when the answer says "true".
 */
public class MsisdnVerifyTask extends AsyncTask2 {
    private final String activationCode;
    private final String phoneNumber;
    private boolean verified;

    public MsisdnVerifyTask(String activationCode, String phoneNumber) {
        this.activationCode = activationCode;
        this.phoneNumber = phoneNumber;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    protected void run() throws Throwable {
        ServerClient client = (ServerClient) ServiceContainer.resolve(ServerClient.class);
        AsyncTask2 request = client.startRequest(phoneNumber + "\n" + activationCode, "verify", AppConfig.serverUrl, 0, null, null);
        String[] lines;
        try {
            lines = client.getServerNames();
        } finally {
            if (request.getStatus() != STATUS_DONE) {
                request.cancel();
            }
        }
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("code:")) {
                publishProgress(lines[i]);
            } else {
                verified = "true".equalsIgnoreCase(lines[i]);
            }
        }
    }

    @Override
    public Object getResult() throws TaskFailedException, TaskCancelledException, TaskInterruptedException {
        checkResult();
        return Boolean.valueOf(verified);
    }
}
