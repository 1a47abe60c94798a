/*
 * Asks the gateway over UDP for the external address and a port mapping, then keeps the mapping
 * alive. awaitPortMapping sends both requests and polls until onReceived has filled in
 * externalAddress and mappedPort, or until either request kind hits its send cap. Each request
 * re-arms its own Timer with an exponential backoff until a successful reply cancels it. A
 * successful mapping reply also arms a renewal timer. unmapPort sends a zero-lifetime request and
 * tears everything down.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import app.ui.helpers.ByteUtils2;
import unnamed.Log2;
import unnamed.ServiceContainer;

public class NatPmpClient implements PacketListener
{

	private static final String TAG = "b";

	private UdpSender udpSender = new UdpSender();
	private String gatewayAddress;
	private final int NATPMP_PORT = 5351;
	private int internalPort;
	private int requestedPort;
	private int mappedPort;
	private boolean tcpMode;
	private boolean renewable;

	private String externalAddress;

	/**
	 * Cap on sends for each request kind, counted separately by publicAddressAttempts and
	 * mappingAttempts; only unmapPort resets mappingAttempts.
	 */
	private final int maxRequests;
	private int publicAddressAttempts;
	private int mappingAttempts;
	private int lifetimeSeconds;
	private boolean retriesExhausted;

	private Timer publicAddressTimer;
	private Timer mappingTimer;
	private Timer renewalTimer;

	private final byte[] protocolVersion = new byte[] { 0 };
	private final byte[] publicAddressOpcode = new byte[] { 0 };
	private final byte[] publicAddressResponseFlag = new byte[] { (byte) 128 };

	private final byte[] udpMappingOpcode = new byte[] {
			1
	};
	private final byte[] tcpMappingOpcode = new byte[] {
			2
	};
	private final byte[] bothMappingOpcode = ByteUtils2.xorBytes(tcpMappingOpcode, udpMappingOpcode);
	private final byte[] udpMappingResponse = new byte[] { (byte) 129 };
	private final byte[] tcpMappingResponse = new byte[] { (byte) 130 };
	private final byte[] reserved = new byte[] { 0, 0 };

	private final byte[] resultSuccess = new byte[] { 0, 0 };
	private final byte[] resultUnsupportedVersion = new byte[] { 1, 0 };
	private final byte[] resultNotAuthorized = new byte[] { 2, 0 };
	private final byte[] resultNetworkFailure = new byte[] { 3, 0 };
	private final byte[] resultOutOfResources = new byte[] { 4, 0 };
	private final byte[] resultUnsupportedOpcode = new byte[] { 5, 0 };
	/**
	 * Last recognized result code stored by checkResultCode; awaitPortMapping reports success only
	 * if it equals resultSuccess.
	 */
	private byte[] resultCode;

	private LocalAddressProvider addressProvider;

	public NatPmpClient(int internalPort)
	{
		gatewayAddress = "";
		externalAddress = null;

		maxRequests = 2;

		publicAddressAttempts = 0;
		mappingAttempts = 0;
		lifetimeSeconds = 7200;
		retriesExhausted = false;

		// Resolution failures are only printed, which leaves addressProvider null when it is read
		// just below.
		try
		{
			addressProvider = (LocalAddressProvider) ServiceContainer.resolve(LocalAddressProvider.class);
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}

		// gatewayAddress is the dotted form of the provider's local address; every request is sent
		// to it on NATPMP_PORT.
		gatewayAddress = intToIp(addressProvider.getLocalAddress());
		this.internalPort = internalPort;
		udpSender.setListener(this);
		udpSender.bind();
		udpSender.joinMulticast("224.0.0.1", 5350);
	}

	private String intToIp(int wifiInfoIpAddress)
	{
		return (wifiInfoIpAddress & 0xFF) + "." + ((wifiInfoIpAddress >> 8) & 0xFF) + "." + ((wifiInfoIpAddress >> 16) & 0xFF) + "." + (wifiInfoIpAddress >> 24 & 0xFF);
	}

	// options
	public void setRequestedPort(int requestedPort)
	{
		this.requestedPort = requestedPort;
	}

	public void setRenewable(boolean renewable)
	{
		this.renewable = renewable;
	}

	public void setTcpMode(boolean tcpMode)
	{
		this.tcpMode = tcpMode;
	}

	// emit
	public void requestPortMapping(final int privatePort, final int suggestedPort, final int lifetime)
	{

		// Sends one mapping request: version, opcode, two reserved bytes, private port, suggested
		// port and lifetime, with each number passed through intToPaddedBytes and then
		// reverseBytes. For a positive lifetime it then schedules itself again.
		Log2.log(TAG, "countRequestMapping :" + mappingAttempts);
		// With maxRequests at 2, the third call sets retriesExhausted and returns without sending
		// or rescheduling, which ends the retry chain.
		if (mappingAttempts >= maxRequests)
		{
			retriesExhausted = true;
			return;
		}
		ByteArrayOutputStream mappingRequestOps = new ByteArrayOutputStream();
		try
		{
			mappingRequestOps.write(protocolVersion);
			// In TCP mode the TCP opcode is written whether or not renewable is set; otherwise the
			// UDP opcode is written.
			if (tcpMode && renewable)
			{
				mappingRequestOps.write(tcpMappingOpcode);
			}
			else if (tcpMode)
			{
				mappingRequestOps.write(tcpMappingOpcode);

			}
			else
			{
				mappingRequestOps.write(udpMappingOpcode);
			}
			mappingRequestOps.write(reserved);
			mappingRequestOps.write(ByteUtils2.reverseBytes((ByteUtils2.intToPaddedBytes(privatePort, 2))));
			mappingRequestOps.write(ByteUtils2.reverseBytes(ByteUtils2.intToPaddedBytes(suggestedPort, 2)));
			mappingRequestOps.write(ByteUtils2.reverseBytes(ByteUtils2.intToPaddedBytes(lifetime, 4)));
			// The attempt is counted before sending, so the backoff below uses the new count: the
			// retry after the first send waits 500 ms and the retry after the second waits 1000
			// ms. A lifetime of 0, as unmapPort uses, sends once with no retry.
			mappingAttempts++;
			udpSender.send(mappingRequestOps.toByteArray(), gatewayAddress, NATPMP_PORT, -1);
		}
		catch (IOException e)
		{
			Log2.log(TAG, "IOException, function : new portmapping request, cause :" + e.getMessage());
		}

		if (lifetime > 0)
		{
			// Each call creates a fresh Timer and overwrites the field, so only the latest timer
			// can be reached for cancellation in onReceived or unmapPort.
			mappingTimer = new Timer();
			mappingTimer.schedule(new TimerTask()
			{

				@Override
				public void run()
				{
					requestPortMapping(privatePort, suggestedPort, lifetime);
				}
			}, computeBackoff(mappingAttempts));
		}

	}

	/**
	 * Sends a two-byte request (version and public-address opcode) with the same cap and backoff
	 * as requestPortMapping. Unlike that method, it always schedules a retry, and a successful
	 * reply cancels it.
	 */
	public void requestPublicAddress()
	{
		Log2.log(TAG, "countRequestPublicAddress :" + publicAddressAttempts);
		if (publicAddressAttempts >= maxRequests)
		{
			retriesExhausted = true;
			return;
		}
		ByteArrayOutputStream publicReqestOps = new ByteArrayOutputStream();
		try
		{
			publicReqestOps.write(protocolVersion);
			publicReqestOps.write(publicAddressOpcode);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		byte[] publicRequestBytes = publicReqestOps.toByteArray();

		try
		{
			publicAddressAttempts++;
			udpSender.send(publicRequestBytes, gatewayAddress, NATPMP_PORT, -1);
		}
		catch (IOException e)
		{
			Log2.log(TAG, "IOEception, function : request public addree, cause :" + e.getMessage());
		}

		publicAddressTimer = new Timer();
		publicAddressTimer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				requestPublicAddress();

			}
		}, computeBackoff(publicAddressAttempts));

	}

	/**
	 * Delay in milliseconds is 250 * 2^i: i=1 gives 500, i=2 gives 1000 and i=3 gives 2000.
	 */
	private long computeBackoff(int i)
	{
		final int INITIAL_BACKOFF_MILLIS = 250;
		return (int) ((double) INITIAL_BACKOFF_MILLIS * Math.pow(2, i));
	}

	/**
	 * Blocks the caller, polling every 100 ms, until externalAddress is set and mappedPort is
	 * non-zero, or until a cap sets retriesExhausted. Both fields are set only by successful
	 * replies.
	 */
	public boolean awaitPortMapping()
	{
		if (udpSender == null)
		{
			return Boolean.FALSE;
		}

		requestPublicAddress();
		requestPortMapping(internalPort, requestedPort, lifetimeSeconds);

		while (externalAddress == null || mappedPort == 0)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			if (retriesExhausted)
			{
				return Boolean.FALSE;
			}
		}

		return Arrays.equals(resultCode, resultSuccess);
	}

	/**
	 * A reply must be at least 4 bytes long and carry protocolVersion in byte 0. Byte 1 then
	 * selects which parser runs. Error results are recorded by checkResultCode but leave the retry
	 * timers running.
	 */
	@Override
	public void onReceived(UdpSender sender, byte[] data, String fromAddress, int fromPort)
	{

		if (data == null || data.length < 4 || !isValidPacket(data))
		{
			return;
		}
		if (isPublicAddressResponse(data) && data.length >= 12)
		{
			if (checkResultCode(data))
			{
				// The external address is bytes 8 to 11, converted by ByteUtils2.bytesToIp; a
				// successful reply stops the public-address retries.
				byte[] externalAddressBytes = new byte[4];
				System.arraycopy(data, 8, externalAddressBytes, 0, 4);
				externalAddress = ByteUtils2.bytesToIp(externalAddressBytes);

				byte[] protoVersionBytes = new byte[1];
				System.arraycopy(data, 0, protoVersionBytes, 0, 1);
				byte[] epochTimeBytes = new byte[4];
				System.arraycopy(data, 4, epochTimeBytes, 0, 4);

				if (publicAddressTimer != null)
				{
					publicAddressTimer.cancel();
					publicAddressTimer.purge();
					publicAddressTimer = null;
				}

			}

		}

		// A mapping reply needs at least 16 bytes. The mapped port comes from bytes 10 and 11,
		// reversed like the ports in requests, and the granted lifetime comes from bytes 12 to 15.
		if ((isTcpMappingResponse(data) || isUdpMappingResponse(data) || isCombinedMappingResponse(data)) && data.length >= 16)
		{
			if (checkResultCode(data))
			{
				if (mappingTimer != null)
				{
					mappingTimer.cancel();
					mappingTimer.purge();
					mappingTimer = null;
				}
				byte[] mappedPortBytes = new byte[2];
				System.arraycopy(data, 10, mappedPortBytes, 0, 2);
				mappedPort = ByteUtils2.bytesToInt(ByteUtils2.reverseBytes(mappedPortBytes));
				byte[] lifeTimeBytes = new byte[4];
				System.arraycopy(data, 12, lifeTimeBytes, 0, 4);
				int grantedLifetime = ByteUtils2.bytesToInt(lifeTimeBytes);
				// Renewal fires after grantedLifetime * 500 ms, which is half the granted seconds:
				// 7200 gives 3,600,000 ms, one hour. It requests the already mapped port with
				// lifetimeSeconds.
				renewalTimer = new Timer();
				renewalTimer.schedule(new TimerTask()
				{

					@Override
					public void run()
					{
						requestPortMapping(internalPort, mappedPort, lifetimeSeconds);

					}
				}, grantedLifetime * 500L);
			}
		}

	}

	@Override
	public void onSent(UdpSender sender, byte[] data)
	{
	}

	private boolean isCombinedMappingResponse(byte[] data)
	{
		byte[] responseOpcodeBytes = new byte[1];
		System.arraycopy(data, 1, responseOpcodeBytes, 0, 1);
		return Arrays.equals(bothMappingOpcode, responseOpcodeBytes);
	}

	private boolean isTcpMappingResponse(byte[] data)
	{
		byte[] responseOpcodeBytes = new byte[1];
		System.arraycopy(data, 1, responseOpcodeBytes, 0, 1);
		return Arrays.equals(tcpMappingResponse, responseOpcodeBytes);
	}

	private boolean isUdpMappingResponse(byte[] data)
	{
		byte[] responseOpcodeBytes = new byte[1];
		System.arraycopy(data, 1, responseOpcodeBytes, 0, 1);
		return Arrays.equals(udpMappingResponse, responseOpcodeBytes);
	}

	private boolean isValidPacket(byte[] data)
	{
		byte[] protocolVersionBytes = new byte[1];
		System.arraycopy(data, 0, protocolVersionBytes, 0, 1);
		return Arrays.equals(protocolVersion, protocolVersionBytes);
	}

	/**
	 * The result code is bytes 2 and 3 of the reply. The method returns true only for success.
	 * Known error codes are stored in resultCode and logged, while an unrecognized code leaves
	 * resultCode unchanged.
	 */
	private boolean checkResultCode(byte[] data)
	{
		byte[] resultCodeBytes = new byte[2];
		System.arraycopy(data, 2, resultCodeBytes, 0, 2);

		if (Arrays.equals(resultCodeBytes, resultSuccess))
		{
			resultCode = resultCodeBytes;
			Log2.log(TAG, "Port mapper response success");
			return true;
		}
		else if (Arrays.equals(resultCodeBytes, resultUnsupportedVersion))
		{
			resultCode = resultCodeBytes;
			Log2.log(TAG, "unsupported version");
		}
		else if (Arrays.equals(resultCodeBytes, resultNotAuthorized))
		{
			resultCode = resultCodeBytes;
			Log2.log(TAG, "Not Authorized/Refused (e.g. box supports mapping, but user has turned feature off)");
		}
		else if (Arrays.equals(resultCodeBytes, resultNetworkFailure))
		{
			resultCode = resultCodeBytes;
			Log2.log(TAG, "Network Failure e.g. NAT box itself has not obtained a DHCP lease");
		}
		else if (Arrays.equals(resultCodeBytes, resultOutOfResources))
		{
			resultCode = resultCodeBytes;
			Log2.log(TAG, "Out of resources (NAT box cannot create any more mappings at this time)");
		}
		else if (Arrays.equals(resultCodeBytes, resultUnsupportedOpcode))
		{
			resultCode = resultCodeBytes;
			Log2.log(TAG, "Unsupported opcode");
		}

		return false;
	}

	private boolean isPublicAddressResponse(byte[] data)
	{
		byte[] responseOpcodeBytes = new byte[1];
		System.arraycopy(data, 1, responseOpcodeBytes, 0, 1);
		return Arrays.equals(publicAddressResponseFlag, responseOpcodeBytes);
	}

	// getter
	public String getExternalAddress()
	{
		return externalAddress;
	}

	public int getMappedPort()
	{
		return mappedPort;
	}

	/**
	 * Resets mappingAttempts so the cap cannot block the request, then sends private port 0 with
	 * lifetime 0 for the mapped port before the sender is closed. After that it forces resultCode
	 * to success, clears the results and cancels all three timers.
	 */
	public void unmapPort()
	{
		mappingAttempts = 0;
		requestPortMapping(0, mappedPort, 0);
		resultCode = resultSuccess;
		udpSender.leaveMulticast();
		udpSender.close();
		externalAddress = null;
		mappedPort = 0;
		if (publicAddressTimer != null)
		{
			publicAddressTimer.cancel();
			publicAddressTimer.purge();
			publicAddressTimer = null;
		}

		if (mappingTimer != null)
		{
			mappingTimer.cancel();
			mappingTimer.purge();
			mappingTimer = null;
		}

		if (renewalTimer != null)
		{
			renewalTimer.cancel();
			renewalTimer.purge();
			renewalTimer = null;
		}
	}

}
