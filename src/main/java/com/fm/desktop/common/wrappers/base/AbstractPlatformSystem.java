/*
 * Gives the desktop system queries shared by the platform subclasses: JVM uptime, a persistent
 * device id, OS name and version strings, a network-presence check and a hardware summary. The
 * device id is created once and then reused: it is cached in a field and stored as a file in the
 * application folder from the platform file storage. The OS name and version and the machine
 * summary come from system properties and the oshi hardware layer.
 */
package com.fm.desktop.common.wrappers.base;

import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.lib.app.Provider;
import com.fm.lib.platform.Interfaces.SystemWrapper;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.HardwareAbstractionLayer;

public abstract class AbstractPlatformSystem implements SystemWrapper {

	private final static String TAG = AbstractPlatformSystem.class.getSimpleName();
	private final static String DEVICE_ID_FILE = "DEVID.DAT";

	private static final long ONE_GB = 1024 * 1024 * 1024;
	private static final long ONE_MB = 1024 * 1024;
	private long systemRealTime;

	/**
	 * Returns the JVM's uptime in milliseconds, not the machine's, and keeps the last value read
	 * so it can be returned if the bean is unavailable.
	 */
	public long getSystemRealTime() {
		if( ManagementFactory.getRuntimeMXBean() != null ) {
			systemRealTime = ManagementFactory.getRuntimeMXBean().getUptime();
		}
		return systemRealTime;
	}

	/**
	 * An empty string means the id has not been loaded yet in this process.
	 */
	private String deviceId = "";
	public String getDeviceID() {

		if( deviceId.isEmpty() ) {

			File appFolder = PlatformProvider.getPlatformWrapper().getFileStorage().getApplicationFolder();
			File devidFile = new File( appFolder, DEVICE_ID_FILE );
			// Reusing the stored file keeps the id stable across restarts. A new random UUID is
			// written only when no file exists. If writing fails, the id lasts for this session
			// only, and the next run generates a different one.
			if( devidFile.exists() ) {
				deviceId = FilesUtilsAll.getInstance().getFileAsString( getAppLogger(), devidFile );
			} else {
				deviceId = UUID.randomUUID().toString();
				try {
					FileWriter fw = new FileWriter( devidFile );
					fw.write( deviceId );
					fw.close();
				} catch( IOException e ) {
					e.printStackTrace();
				}
			}
		}

		return deviceId;
	}


	/**
	 * get OS information
	 * @return information string for OS
	 */
	public abstract String getOsInfo();

	public Integer getBuildVersionsdkIntForAndr(){
		return null;
	}

	public String getOsVersion() {
		StringBuilder sb = new StringBuilder();
		sb.append( System.getProperty("os.name").toLowerCase() ).append( " " );
		sb.append( System.getProperty("os.version") );
		return sb.toString();
	}

	public String getOsBuildVersion() {
		StringBuilder sb = new StringBuilder();
		sb.append( System.getProperty("os.name").toLowerCase() ).append( "-" );
		sb.append( System.getProperty("os.version") );
		return sb.toString();
	}

	/**
	 * Returns true at the first interface that is up, is not loopback and has an IPv4 address. An
	 * IPv6-only host therefore reports false, and so does any exception, which is logged.
	 */
	public boolean checkNetwork() {

		try {

			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while( interfaces.hasMoreElements() ) {
				NetworkInterface interf = interfaces.nextElement();
				if( interf.isUp() && !interf.isLoopback() ) {

					List <InterfaceAddress> adrs = interf.getInterfaceAddresses();
					for( InterfaceAddress adr : adrs ) {
						InetAddress inadr = adr.getAddress();
						if( inadr instanceof Inet4Address ) {

							return true;

						}
					}
				}
			}
			return false;

		} catch( Exception e ) {
			getAppLogger().logError(TAG, ConvertUtils.getInstance().getExceptionWithoutStack( "checkNetwork():", e ), null );
		}
		return false;

	}

	protected static IAppLogger getAppLogger(){
		return Provider.getAppLogger();
	}

	public StringBuilder collectMachineInfo() throws Throwable {
		// This guard runs before the oshi hardware queries.
		ThreadType.checkNoVisualThread();
		StringBuilder sb = new StringBuilder();
		sb.append( "INFO ABOUT MACHINE: ");
		SystemInfo systemInfo = new SystemInfo();
		HardwareAbstractionLayer hardware = systemInfo.getHardware();
		CentralProcessor centralProcessor = hardware.getProcessor();
		String commonDescrCP = centralProcessor.toString();
		System.out.println(commonDescrCP);
		sb.append("\n common description of central processor: \n" + commonDescrCP );
		String commonDescrOfMemory = hardware.getMemory().toString();
		sb.append("\n").append( "common description of RAM: \n" + commonDescrOfMemory );
		long totalMemoryInBytes = hardware.getMemory().getTotal();
		// Integer division truncates: 8,589,934,592 bytes gives 8 Gb and 8192 Mb, while 1.5 GB
		// gives 1 Gb, so the Mb line is the finer figure.
		long totalMemoryInGb = (totalMemoryInBytes / ONE_GB);
		long totalMemoryInMb = (totalMemoryInBytes / ONE_MB);
		sb.append("\n").append( "total RAM = " + totalMemoryInGb + " Gb" );
		sb.append("\n").append( "OR total RAM = " + totalMemoryInMb + " Mb" );
		long freeRAMInBytes = hardware.getMemory().getAvailable();
		long freeRAMInGb = (freeRAMInBytes / ONE_GB);
		long freeRAMInMb = (freeRAMInBytes / ONE_MB);
		sb.append("\n").append( "total free RAM = " + freeRAMInGb + " Gb" );
		sb.append("\n").append( "OR total free RAM = " + freeRAMInMb + " Mb" );
		return sb;
	}
}
