/*
 * Carries the network and media options given to the communicator through
 * PhoneManager.setSettings: STUN server and port, FECC, call-log submission, resolution
 * negotiation, and limits on resolution, bandwidth, compression and CPU. It only stores values,
 * and no setter checks ranges or nulls, so any checking falls to whatever reads these settings.
 */
package com.zalralix.softphone;

public class PhoneManagerSettings
{
	private String mStunServer;
	private int mStunPort;
	private boolean mFeccEnabled;
	private boolean mShouldSubmitCallLogs;
	private boolean mShouldNegotiateResolution;

	/**
	 * Both resolution bounds start null because the constructor never sets them, so readers must
	 * handle an unset bound.
	 */
	private Resolution maxResolution;
	private Resolution minResolution;

	/**
	 * This and the four float limits below are not set by the constructor, so each starts at 0
	 * until its setter is called.
	 */
	private float maxBandwidth;

	private float minVideoBandwidth;
	private float maxCompression;
	private float maintainResolution;
	private float maxCpu;

	/**
	 * Sets the defaults: no STUN server with port 0, FECC off, call-log submission on and
	 * resolution negotiation off.
	 */
	public PhoneManagerSettings()
	{
		setStunServer(null);
		setStunPort(0);
		setFeccEnabled(false);
		setShouldSubmitCallLogs(true);
		setShouldNegotiateResolution(false);
	}

	public void setStunServer(String stunServer)
	{
		mStunServer = stunServer;
	}

	public String getStunServer()
	{
		return mStunServer;
	}

	public void setStunPort(int stunPort)
	{
		mStunPort = stunPort;
	}

	public int getStunPort()
	{
		return mStunPort;
	}
	
	public void setFeccEnabled(boolean feccEnabled)
	{
		mFeccEnabled = feccEnabled;
	}

	public boolean isFeccEnabled()
	{
		return mFeccEnabled;
	}

	public Resolution getMaxResolution()
	{
		return maxResolution;
	}

	public void setMaxResolution(Resolution maxResolution)
	{
		this.maxResolution = maxResolution;
	}

	public Resolution getMinResolution()
	{
		return minResolution;
	}

	public void setMinResolution(Resolution minResolution)
	{
		this.minResolution = minResolution;
	}

	public float getMaxBandwidth()
	{
		return maxBandwidth;
	}

	public void setMaxBandwidth(float maxBandwidth)
	{
		this.maxBandwidth = maxBandwidth;
	}

	public float getMinVideoBandwidth()
	{
		return minVideoBandwidth;
	}

	public void setMinVideoBandwidth(float minVideoBandwidth)
	{
		this.minVideoBandwidth = minVideoBandwidth;
	}

	public void setMaxCompression(float maxCompression)
	{
		this.maxCompression = maxCompression;
	}

	public float getMaxCompression()
	{
		return maxCompression;
	}

	public void setMaintainResolution(float maintainResolution)
	{
		this.maintainResolution = maintainResolution;
	}

	public float getMaintainResolution()
	{
		return maintainResolution;
	}

	public void setMaxCpu(float maxCpu)
	{
		this.maxCpu = maxCpu;
	}

	public float getMaxCpu()
	{
		return maxCpu;
	}

	public void setShouldSubmitCallLogs(boolean shouldSubmitCallLogs)
	{
		mShouldSubmitCallLogs = shouldSubmitCallLogs;
	}
	
	public boolean shouldSubmitCallLogs()
	{
		return mShouldSubmitCallLogs;
	}
	
	/**
	 * Despite the parameter name, this sets the same flag that shouldNegotiateResolution returns.
	 */
	public void setShouldNegotiateResolution(boolean adaptResolution)
	{
		this.mShouldNegotiateResolution = adaptResolution;
	}
	
	public boolean shouldNegotiateResolution()
	{
		return mShouldNegotiateResolution;
	}
}
