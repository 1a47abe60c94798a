/*
 * Holds the form values for setting up an XMPP account and runs the login attempt as a state
 * machine whose changes are pushed to observers through WeakObservable. Setters collect
 * credentials and options. connect() completes the username and builds a list of candidate
 * servers, either straight from the service name or from a DNS SRV lookup. connectToServer() then
 * tries the candidates one at a time and maps each login result to a STATE_ constant through
 * setState. The candidate list, the running task and the state are changed from task callbacks,
 * which synchronize on lock2 as tryCancel and connectToServer do. save() copies the values into
 * the supplied MutableAccount and stores it in the storage RequestState.
 */
package app.xmpp.account;

import tasks.AsyncTask2;
import tasks.TaskCallback;
import tasks.TaskCancelledException;
import tasks.TaskFailedException;
import tasks.TaskInterruptedException;

import util.StringUtils;

import sasl.Jid;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import config.CertTrustStore;

import unnamed.Account2;
import unnamed.Analytics;
import unnamed.AppConfig;
import unnamed.Log2;
import unnamed.LocalizedStrings;
import unnamed.MessageSendRequest;
import unnamed.MutableAccount;
import unnamed.RequestState;
import unnamed.ServiceContainer;
import unnamed.SrvRecordLookup;
import unnamed.SrvRecordLookup.SrvRecord;
import unnamed.SrvRecordPicker;
import unnamed.WeakObservable;
import unnamed.XmppConnectTask;

public class AccountSetupModel extends WeakObservable
{
	// Login trial states.
	public static final int STATE_ENTER_CREDENTIAL = 0;
    public static final int STATE_SRV_CHECK = 1;
    public static final int STATE_LOGGING_IN = 2;
    public static final int STATE_CANNOT_CONNECT = 3;
    public static final int STATE_NOT_TRUSTED_CERTIFICATE = 4;
    public static final int STATE_NOT_AUTHORISED = 5;
    public static final int STATE_NOT_SUPPORT_TLS = 6;
    public static final int STATE_NOT_SUPPORT_NON_SASL = 7;
    public static final int STATE_RESOURCE_CONFLICT = 8;
    public static final int STATE_COMPRESSION_NOT_SUPPORTED = 9;
    /**
     * This is the highest state, and setState uses it as the upper bound of the valid range, so a
     * new state with a larger value is rejected unless that check changes.
     */
    public static final int STATE_SUCCESS_SETUP_CHAT = 10;


	/**
	 * buildAccount fills in this object and returns it, so it must be set before save() is called.
	 */
	private MutableAccount settings;
	private String host; //host will be used to connect DNS SRV lookup of IM service records
	private String username;
	private String password;
	private String resource;
	private String serviceName; //service name will be used to login jabber type server
	private String resourceName;
	/**
	 * This may be null, and isReadyToConnect reports false until it is set; connectToServer
	 * overwrites it with the chosen record's port.
	 */
	private Integer port;
	private boolean enabled;
	private boolean saved;
	private boolean autoConnect;
	private Date lastConnectTime;
	private boolean srvEnabled;
    private boolean keepAlive;
	private String label;
	private int priority;
	private boolean loggedIn;
    private RequestState storage;
    private RequestState successHandler;
    private RequestState failureHandler;
    private boolean trustAll;

    /**
     * Holds one of the STATE_ constants and is changed only through setState, so analytics and
     * observers see every change.
     */
    private int state;
    /**
     * Holds the candidates not yet tried; connectToServer removes each record before trying it, so
     * retries work through the rest until the list is empty.
     */
    private List<SrvRecord> srvRecords;
    /**
     * Holds the SRV lookup or login request now running; tryCancel cancels it while in the SRV
     * check or logging-in states.
     */
    private AsyncTask2 activeTask;
    /**
     * Monitor shared with the task callbacks, used to serialise changes to state, srvRecords and
     * activeTask.
     */
    private final Object lock2 = new Object();
    private CertTrustStore certificateSource;

    private boolean useTls;
    private boolean useSasl;
    private boolean useCompression;

	/**
	 * Starts at STATE_ENTER_CREDENTIAL with an empty candidate list; lastConnectTime defaults to
	 * the construction time and is later written into the account by buildAccount.
	 */
	public AccountSetupModel()
	{
		lastConnectTime = new Date();
		enabled = true;
		saved = true;
        srvEnabled = false;
        state = 0;
        srvRecords = new ArrayList<SrvRecord>();
	}
	
	public void setSettings(MutableAccount settings)
	{
		this.settings = settings;
	}

	/**
	 * Null is stored as an empty string, as in the other string setters, so isComplete and
	 * isReadyToConnect can test the value with StringUtils.isEmpty.
	 */
	public void setHost(String theHost)
	{
		host = theHost == null ? "" : theHost;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public void setUsername(String theUsername)
	{
		username = theUsername == null ? "" : theUsername;
	}
	
	public String getUsername()
	{
		return username;
	}
	
	/**
	 * Returns everything before the last '@', so "a@b@c" gives "a@b". A username without '@' makes
	 * substring throw StringIndexOutOfBoundsException, so callers need the domain to be present,
	 * as connect() ensures.
	 */
	private String getUsernameLocalPart()
	{
		String part="";
		
		part = username.substring(0,username.lastIndexOf("@"));
		return part;
	}
	
	public void setPassword(String thePassword)
	{
		password = thePassword == null ? "" : thePassword;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public void setResource(String theResource)
	{
		resource = theResource == null ? "" : theResource;
	}
	
	public String getResource()
	{
		return resource;
	}
	
	public void setServiceName(String theServiceName)
	{
		serviceName = theServiceName == null ? "" : theServiceName;
	}
	
	public String getServiceName()
	{
		return serviceName;
	}
	
	public void setPort(Integer thePort)
	{
		port = thePort;
	}
	
	public Integer getPort()
	{
		return port;
	}
	
	/**
	 * Set new resource name
	 * @param theResourceName
	 * @param start, start index is refer to the start of the input string
	 * @param end, end index is refer to the end of the input string
	 * @param checkInvalidChars, true if it need to check the string contains invalid character or not, otherwise it just need to check its length
	 */
	public void setResourceName(String theResourceName, int start, int end, boolean checkInvalidChars)
	{
		// The limit counts encoded bytes in the platform default charset rather than chars, so
		// multi-byte characters use it up faster.
		final int RESOURCE_NAME_MAX = 256;
		
		if(theResourceName == null) theResourceName = "";
		if (theResourceName.getBytes().length > RESOURCE_NAME_MAX)
			throw new IllegalArgumentException(LocalizedStrings.getString("message.resource.is.to.long"));
		// checks for invalid unicode character in the resource name
		if (checkInvalidChars == true)
		{
			// Only chars in [start, end) are checked, and an end past the string length throws
			// StringIndexOutOfBoundsException. On any rejection resourceName keeps its previous
			// value.
			for(int i = start; i < end; i++)
			{
				// Rejects the noncharacters U+FFFE and U+FFFF and every char up to U+0020, which
				// covers space and the C0 control characters.
				if (theResourceName.charAt(i) == '\uFFFE' || theResourceName.charAt(i) == '\uFFFF' || theResourceName.charAt(i) <= '\u0020')
					throw new IllegalArgumentException(LocalizedStrings.getString("message.cannot.contain.this.character"));
			}
		}
		
		this.resourceName = theResourceName;
	}
	
	public String getResourceName()
	{
		return resourceName;
	}

	public void setUseTls(boolean tls)
	{
		this.useTls = tls;
	}

	public boolean isUseTls()
	{
		return useTls;
	}

	public void setUseSasl(boolean sasl)
	{
		this.useSasl = sasl;
	}

	public boolean isUseSasl()
	{
		return useSasl;
	}

	public void setUseCompression(boolean compress)
	{
		this.useCompression = compress;
	}

	public boolean isUseCompression()
	{
		return useCompression;
	}

	/**
	 * Writes to the application-wide AppConfig and saves it at once, so the flag is shared by
	 * every instance instead of being held in this model.
	 */
	public void setGlobalFlag(boolean flag)
	{
		AppConfig.getInstance().setFtpEnabled(flag);
		AppConfig.getInstance().save();
	}

	public boolean isGlobalFlag()
	{
		return AppConfig.getInstance().isFtpEnabled();
	}

    public void setStorage(RequestState storage)
    {
        this.storage = storage;
    }

    public void setSuccessHandler(RequestState handler)
    {
        this.successHandler = handler;
    }

    public void setFailureHandler(RequestState handler)
    {
        this.failureHandler = handler;
    }

    public void setTrustAll(boolean trustAll)
    {
        this.trustAll = trustAll;
    }

    /**
     * storage must already be set. The built account goes into its options under the key
     * "account", and the same RequestState is returned.
     */
    public RequestState save()
    {
        storage.getOptions().put("account", buildAccount());
        return storage;
    }

    /**
     * Returns false only when no success handler is set and the login has reached
     * STATE_SUCCESS_SETUP_CHAT.
     */
    public boolean isPending()
    {
        return successHandler != null || state != STATE_SUCCESS_SETUP_CHAT;
    }

    /**
     * At the credential step there is nothing to cancel, so the success handler is returned. In
     * any other state a running lookup or login is cancelled, the model goes back to the
     * credential step and null is returned.
     */
    public RequestState tryCancel()
    {
        synchronized (this.lock2)
        {
            if (state == STATE_ENTER_CREDENTIAL)
            {
                return successHandler;
            }
            else
            {
                if (state == STATE_SRV_CHECK || state == STATE_LOGGING_IN)
                {
                    // If that task's callback then reports cancellation, it asks for
                    // STATE_ENTER_CREDENTIAL again, and setState ignores this because the state is
                    // unchanged.
                    activeTask.cancel();
                }
                setState(STATE_ENTER_CREDENTIAL);
                return null;
            }
        }
    }

	/**
	 * Unlike isReadyToConnect, this check ignores the port, the SRV option and the current state.
	 */
	public boolean isComplete()
	{
		return !StringUtils.isEmpty(host)
		       && !StringUtils.isEmpty(username)
		       && !StringUtils.isEmpty(password)
		       && !StringUtils.isEmpty(serviceName);
	}

    /**
     * Because of the short-circuit, certificateSource is consulted only in the
     * untrusted-certificate state, but it must be set by then.
     */
    public boolean isCertificateRequired()
    {
        return state == STATE_NOT_TRUSTED_CERTIFICATE && certificateSource.getAcceptedIssuers() != null;
    }

    /**
     * Moves back to the credential step before handing the failure handler to the caller.
     */
    public RequestState resetAndGetFailure()
    {
        setState(STATE_ENTER_CREDENTIAL);
        return failureHandler;
    }

    public void setCertificateSource(CertTrustStore store)
    {
        certificateSource = store;
    }

    public X509Certificate[] getCertificates()
    {
        return certificateSource.getAcceptedIssuers();
    }

    /**
     * Values outside 0..STATE_SUCCESS_SETUP_CHAT throw. Setting the current state again does
     * nothing, so repeated calls during retries produce no extra analytics events or
     * notifications.
     */
    private void setState(int newState)
    {
        if (newState < 0 || newState > STATE_SUCCESS_SETUP_CHAT)
        {
            throw new IllegalArgumentException(getClass().getName() + ".setState - illegal state " + newState);
        }

        if (newState != this.state)
        {
            this.state = newState;
            reportState(newState);
            this.notifyObservers();
        }
    }

    public int getState()
    {
        return state;
    }

	public void setEnabled(boolean isEnabled)
	{
		enabled = isEnabled;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setSaved(boolean isSaved)
	{
		saved = isSaved;
	}
	
	public boolean isSaved()
	{
		return saved;
	}
	
	/**
	 * Fills the shared settings object in place and returns it. When resource is empty, username
	 * must contain '@' so the nickname can be derived.
	 */
	private Account2 buildAccount()
	{
		// An empty host makes the service name the server; for example, host "" with service name
		// "chat.example.org" gives the server "chat.example.org".
		if (StringUtils.isEmpty(host)) settings.setServer(serviceName);
		else settings.setServer(host);

		settings.setUsername(username);
		settings.setPassword(password);

        if (StringUtils.isEmpty(resource))
        {
            settings.setNickname(getUsernameLocalPart());
        }
        else
        {
            settings.setNickname(resource);
        }

        settings.setEnabled(trustAll || settings.isTrusted());
        settings.setProxy(serviceName);
		settings.setPort(port);
		settings.setUseSsl(useTls);
		settings.setUseCompression(useSasl);
        settings.setRequireSecure(useCompression);
        settings.setDisplayName(resourceName);
        // Stored as epoch milliseconds from Date.getTime.
        settings.setLastSyncTime(lastConnectTime.getTime());
		settings.setPriority(priority);
		
		return settings;
	}

	public boolean getFirstRoute()
	{
		return loggedIn;
	}

	public void setLoggedIn(boolean isloggedIn)
	{
		 loggedIn = isloggedIn;
	}

    public void setKeepAlive(boolean flag)
    {
        keepAlive = flag;
    }

    public boolean isKeepAlive()
    {
        return keepAlive;
    }

    public void setSrvEnabled(boolean srvCheck)
    {
        srvEnabled = srvCheck;
    }

    public boolean isSrvEnabled()
    {
        return srvEnabled;
    }

    /**
     * Requires all the credentials, a port, a service name when the SRV option is on, and that the
     * model is still at the credential step.
     */
    public boolean isReadyToConnect()
    {
	    synchronized (lock2)
        {
            return !StringUtils.isEmpty(host) && !StringUtils.isEmpty(username) &&
                    !StringUtils.isEmpty(password) && port != null &&
                    !(StringUtils.isEmpty(serviceName) && srvEnabled) && state == STATE_ENTER_CREDENTIAL;
        }
    }

    /**
     * Always returns null; the progress and outcome of the attempt arrive through state changes
     * and observer notifications.
     */
    public RequestState connect()
    {
        appendDomainIfMissing();
        srvRecords.clear();
        // With srvEnabled set, the DNS lookup is skipped and the service name and port form the
        // only candidate.
        if (srvEnabled)
        {
            srvRecords.add(new SrvRecordLookup.SrvRecord(serviceName, port, 0, 0));
            connectToServer();
        }
        else
        {
            lookupSrvThenConnect();
        }

        return null;
    }

    private void appendDomainIfMissing()
    {
        try
        {
            Jid id = new Jid(username);
            if (id.getDomain().equals(username))
            {
                username = username + '@' + host;
            }
        }
        catch (IllegalArgumentException ex)
        {
            // presumably the username is missing the domain. Append it here.
            username = username + '@' + host;
        }
    }

    /**
     * Starts an asynchronous lookup of the client SRV records for host and moves to
     * STATE_SRV_CHECK; the callback then hands over to connectToServer.
     */
    private void lookupSrvThenConnect()
    {
        srvRecords.clear();
        synchronized (lock2)
        {
            final SrvRecordPicker picker = new SrvRecordPicker();
            activeTask = picker.startLookup(host, "_xmpp-client._tcp.", 10000, new TaskCallback() {
                public void onComplete()
                {
                    synchronized (lock2)
                    {
                        try
                        {
                            // fetchRecords may return null or an empty list, and useFallbackRecord
                            // handles both cases.
                            srvRecords = picker.fetchRecords();
                            Log2.log("SRV Check", srvRecords == null ? "SRV Check doesn't return any RR" : "SRV Check returns "+srvRecords.size()+" RR(s)");
                            useFallbackRecord();
                        }
                        catch (TaskFailedException e)
                        {
                            // A lookup that fails or is interrupted still goes on to connect,
                            // using host and port directly through the fallback.
                            useFallbackRecord();
                        }
                        catch (TaskCancelledException e)
                        {
                            // Only cancellation stops the flow, and it returns the model to the
                            // credential step.
                            setState(STATE_ENTER_CREDENTIAL);
                        }
                        catch (TaskInterruptedException e)
                        {
                            useFallbackRecord();
                        }
                    }
                }

                public void onProgress(int code, String status)
                {}

                // Falls back to a single record for host and port with priority and weight zero,
                // so a domain without SRV records is still tried directly.
                private void useFallbackRecord()
                {
                	if (srvRecords == null || srvRecords.size() == 0)
                	{
	                    srvRecords = new ArrayList<SrvRecord>();
	                    srvRecords.add(new SrvRecordLookup.SrvRecord(host, port, 0, 0));
	                }

                    connectToServer();
                }
            });
            // This is set while lock2 is held, so a callback on another thread cannot apply its
            // own state change until after this one.
            setState(STATE_SRV_CHECK);
        }
    }

    /**
     * Tries the best remaining candidate. A result without a matching case, or a non-cancel
     * exception, calls this method again, so candidates are tried in turn until one gives a mapped
     * result or none remain, which ends in STATE_CANNOT_CONNECT.
     */
    private void connectToServer()
    {
        synchronized (lock2)
        {
            final SrvRecord record = selectRecord(srvRecords);

            if (record == null)
            {
                setState(STATE_CANNOT_CONNECT);
            }
            else
            {
                // Removing the record before trying it keeps a retry from selecting it again.
                srvRecords.remove(record);
                // After this the two fields hold the server actually tried, and buildAccount later
                // stores them as the proxy and the port.
                serviceName = record.target;
                port = record.port;

                final MessageSendRequest request = new MessageSendRequest();
                // Replacing activeTask lets tryCancel reach the login now running.
                activeTask = request.startRequest(username, password, host, serviceName, port, resourceName,
                                                      useTls, useSasl, useCompression,
                                                      30000L, new TaskCallback() {
                    public void onComplete()
                    {
                        synchronized (lock2)
                        {
                            try
                            {
                                final XmppConnectTask.ConnectResult result = request.awaitResult();

                                Log2.info("Result : " + result);

                                // A code that has a case below ends the attempt in the matching
                                // state; any other code tries the next candidate.
                                switch (result.code)
                                {
                                case 0:
                                    setState(STATE_SUCCESS_SETUP_CHAT);    // all done
                                    break;

                                case 9:
                                    setState(STATE_NOT_AUTHORISED);
                                    // Keeps the server's message in label.
                                    setLabel(result.message);
                                    break;

                                case 4:
                                	 setState(STATE_NOT_SUPPORT_TLS);
                                     break;
                                 
                                case 5:
                                	 setState(STATE_NOT_SUPPORT_NON_SASL);
                                     break;
                                 
                                case 6:
                                    setState(STATE_RESOURCE_CONFLICT);
                                    break;
                                case 7:
                                    setState(STATE_COMPRESSION_NOT_SUPPORTED);
                                    break;
                                case 11:
                                    setState(STATE_NOT_TRUSTED_CERTIFICATE);
                                    break;

                                default:
                                    connectToServer();
                                    break;
                                }
                            }
                            catch (TaskCancelledException e)
                            {
                                Log2.debug("XMPP login cancelled.", e);
                                setState(STATE_ENTER_CREDENTIAL);
                            }
                            catch (Exception e)
                            {
                                // Any other exception, including a runtime error, moves on to the
                                // next candidate in the same way.
                                Log2.error("XMPP login failed.", e);
                                connectToServer(); // try the next server in the records
                            }
                        }
                    }

                    public void onProgress(int code, String status)
                    {}
                });
                // This is entered under lock2 after the request starts. On a retry from the
                // callback the state is already STATE_LOGGING_IN, so nothing is reported again.
                setState(STATE_LOGGING_IN);
            }
        }
    }

    /**
     * Keeps only the records that share the lowest priority value and then picks among them by
     * weight. For priorities 10, 5, 5 and 20, the two records with 5 go on to pickWeightedRecord.
     * An empty list gives null.
     */
    private SrvRecord selectRecord(List<SrvRecord> records)
    {
        if (records.size() == 0) return null;

        int priority = Integer.MAX_VALUE;
        // valid is a new list, so the reordering in pickWeightedRecord leaves the order of
        // srvRecords alone.
        List<SrvRecord> valid = new ArrayList<SrvRecord>();
        for (SrvRecord record : records)
        {
            if (record.priority < priority)
            {
                priority = record.priority;
                valid.clear();
                valid.add(record);
            }
            else if (record.priority == priority)
            {
                valid.add(record);
            }
        }
        return pickWeightedRecord(valid);
    }

    /**
     * Makes a weighted random choice among records of equal priority. Zero-weight records are
     * moved to the front in their original order and the others are shuffled after them. Running
     * totals are stored in each record's cumulativeWeight, and the first record whose total
     * reaches a random value in 0..sum is returned.
     */
    private SrvRecord pickWeightedRecord(List<SrvRecord> records)
    {
        if (records.size() == 1) return records.get(0);

        int index = 0;
        int n = 0;
        List<SrvRecord> weightedRecords = new ArrayList<SrvRecord>();
        while (index < records.size())
        {
            SrvRecord next = records.get(index);
            if (next.weight == 0)
            {
                ++n;
                ++index;
            }
            else
            {
                records.remove(index);
                weightedRecords.add(next);
            }
        }

        Collections.shuffle(weightedRecords);
        // For weights 0, 7 and 3 in that order, the totals are 0, 7 and 10. An rnd of 0 picks the
        // zero-weight record, 1 to 7 picks the second and 8 to 10 picks the third.
        records.addAll(n, weightedRecords);

        int cumulativeWeight = 0;
        for (SrvRecord record : records)
        {
            cumulativeWeight += record.weight;
            // This writes into the record objects themselves, which srvRecords also holds.
            record.cumulativeWeight = cumulativeWeight;
        }

        // Adding one keeps the bound positive when every weight is zero: the sum is 0, rnd is 0
        // and the first record is returned.
        int rnd = new Random().nextInt(cumulativeWeight + 1);
        for (int i = 0; i < records.size(); ++i)
        {
            SrvRecord record = records.get(i);
            if (record.cumulativeWeight >= rnd)
            {
                return record;
            }
        }

        return records.get(0);
    }

    /**
     * Sends the state's label to analytics. setState rejects out-of-range values before calling
     * this, so setState never leads to the default label.
     */
    private void reportState(int newState)
    {
        String label = null;
        // currently reporting to ga only
        switch(newState) {
            case STATE_ENTER_CREDENTIAL:
                label="Enter credential";
                break;
            case STATE_SRV_CHECK:
                label="SRV check";
                break;
            case STATE_LOGGING_IN:
                label="Logging in";
                break;
            case STATE_CANNOT_CONNECT:
                label="Cannot connect";
                break;
            case STATE_NOT_TRUSTED_CERTIFICATE:
                label="Certificate not trusted";
                break;
            case STATE_NOT_AUTHORISED:
                label="Not authorized";
                break;
            case STATE_NOT_SUPPORT_TLS:
                label="Not support TLS";
                break;
            case STATE_NOT_SUPPORT_NON_SASL:
                label="Not support Non SASL";
                break;
            case STATE_RESOURCE_CONFLICT:
                label="Resource conflict";
                break;
            case STATE_COMPRESSION_NOT_SUPPORTED:
                label="Compression not supported";
                break;
            case STATE_SUCCESS_SETUP_CHAT:
                label="Success connect";
                break;
            default:
                label="invalid state";
                break;


        }
        // These two exceptions from resolving the analytics service are swallowed, so they do not
        // interrupt the state change.
        try
        {
            final Analytics ga = (Analytics) ServiceContainer.resolve(Analytics.class);
            ga.trackEvent("Astrachat Setup Model", "State Changed", label, null);
        }
        catch (InstantiationException e)
        {
        }
        catch (IllegalAccessException e)
        {
        }
    }

    public void setLastConnectTime(Date lastConnectTime) {
        this.lastConnectTime = lastConnectTime;
    }

    public Date getLastConnectTime() {
        return lastConnectTime;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    /**
     * Filled from the server's message when the login is not authorised.
     */
    public void setLabel(String label) {
        this.label = label;
    }

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}
}
