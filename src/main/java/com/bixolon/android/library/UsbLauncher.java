/*
 * Finds a USB printer-class interface, opens and claims it, and exchanges bytes with it over its
 * bulk endpoints. connect scans the devices already attached, then registers a receiver so later
 * attach and detach broadcasts claim or release a device. Each successful claim starts a reader
 * thread and sends ENABLE_LSB, and disconnect sends DISABLE_LSB before tearing down. The reader
 * thread (run) repeatedly queues the caller-supplied mBuffer on the IN endpoint and passes each
 * completed read to BxlService, while sendCommand writes on the OUT endpoint. mConnection,
 * mInterface and the endpoints are shared state that setUsbInterface replaces or clears.
 */
package com.bixolon.android.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;

import java.nio.ByteBuffer;

public class UsbLauncher implements Runnable {
	
	private static final String TAG = "BXLSERVICE";
	
	private UsbManager mUsbManager;
	private Activity mActivity;
	private Handler mHandler;
	private UsbDevice mDevice;
	private UsbInterface mInterface;
	private UsbDeviceConnection mConnection;
	private Thread mThread;
	/**
	 * Caller-owned array that run wraps and fills with each read from the IN endpoint; its length
	 * sets how many bytes each read requests.
	 */
	private byte mBuffer[];
	
	/**
	 * Largest chunk sendCommand passes to a single bulkTransfer call.
	 */
	static final int MAX_TRANSFER_LENGTH = 16384;
	
	private UsbEndpoint mEndpointIn;
    private UsbEndpoint mEndpointOut;
	
	private final byte[] ENABLE_LSB = new byte[]{0x1D,0x61,0x0F};
	private final byte[] DISABLE_LSB = new byte[]{0x1D,0x61,0x00};
	
	public UsbLauncher(UsbManager usbManager, Activity activity, Handler handler, byte[] LSBBuffer) {
		mUsbManager = usbManager;
		mActivity = activity;
		mHandler = handler;
		mBuffer = LSBBuffer;
	}
	
	/**
	 * Claims the first attached device that has a matching interface and returns false if none
	 * does, yet still registers the receiver so a printer plugged in later is picked up.
	 */
	public boolean connect(){
		boolean connected = false;
		// check for existing devices
		for (UsbDevice device : mUsbManager.getDeviceList().values()) {
		    UsbInterface intf = findUsbInterface(device);
		    // When the device has no matching interface, findUsbInterface returns null and
		    // setUsbInterface then returns false, so the loop moves on to the next device.
		    if (setUsbInterface(device, intf)) {
		    	connected = true;
		        break;
		    }
		}
		
		if(connected){
			// The thread starts only after setUsbInterface has stored the connection and
			// endpoints, because run reads them as soon as it begins.
			mThread = new Thread(this);
			mThread.start();
			sendCommand(ENABLE_LSB);
		}
		
		// register for USB broadcasts
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mActivity.registerReceiver(mUsbReceiver, filter);
		return connected;
	}
	
	public void disconnect(){
		// This is sent before the connection is cleared; once setUsbInterface(null, null) runs,
		// sendCommand writes nothing and returns 0.
		sendCommand(DISABLE_LSB);
		mActivity.unregisterReceiver(mUsbReceiver);
		// Closing the connection also ends the reader loop, which exits when mConnection no longer
		// matches the connection it started with.
		setUsbInterface(null, null);
		mThread = null;
	}
	
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)){
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				UsbInterface intf = findUsbInterface(device);
				if (intf != null) {
					TextLog.log.o(TAG, "Found USB interface " + intf);
					if (setUsbInterface(device, intf)) {
						mThread = new Thread(UsbLauncher.this);
						mThread.start();
						sendCommand(ENABLE_LSB);
					}
				}
			}else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				String devName = device.getDeviceName();
				// Detaching any other device leaves the current claim alone.
				if (mDevice != null && mDevice.getDeviceName().equals(devName)) {
					TextLog.log.o(TAG, "USB interface removed");
					setUsbInterface(null, null);
				}
	        }
        }
    };
    
    /**
     * Releases and closes whatever is currently held before trying the new device, so passing
     * nulls is the teardown path. Returns true only when both open and claim succeed; a connection
     * whose claim fails is closed rather than kept.
     */
    private boolean setUsbInterface(UsbDevice device, UsbInterface intf) {
    	if (mConnection != null) {
            if (mInterface != null) {
                mConnection.releaseInterface(mInterface);
                mInterface = null;
            }
            mConnection.close();
            mDevice = null;
            mConnection = null;
        }

    	if (device != null && intf != null) {
    		UsbDeviceConnection connection = mUsbManager.openDevice(device);
    		if (connection != null) {
    			TextLog.log.o(TAG, "open succeeded");
    			// Passing true lets Android disconnect a kernel driver from the interface if one
    			// holds it.
    			if (connection.claimInterface(intf, true)) {
                    TextLog.log.o(TAG, "claim interface succeeded");
                    mDevice = device;
                    mConnection = connection;
                    mInterface = intf;
                    setDevice(mDevice);
                    TextLog.log.o(TAG, "call start");
                    return true;
                } else {
                	TextLog.log.o(TAG, "claim interface failed");
                    connection.close();
                }
    		}else {
				TextLog.log.o(TAG, "open failed");
			}
    	}
    	return false;
    }
    
    /**
     * Returns the first interface whose class is printer, subclass 1 and protocol 2, or null when
     * none matches or the device has no interfaces.
     */
    private static UsbInterface findUsbInterface(UsbDevice device) {
    	TextLog.log.o(TAG, "findUsbInterface " + device);
    	UsbInterface intf = null;
    	int count = device.getInterfaceCount();
    	for (int i = 0; i < count; i++) {
            intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && intf.getInterfaceSubclass() == 1
            		&& intf.getInterfaceProtocol() == 2) {
                return intf;
            }
    	}
    	return null;
    }
    
    private void setDevice(UsbDevice device) {
    	TextLog.log.o(TAG, "setDevice " + device);
    	UsbEndpoint epOut = null;
    	UsbEndpoint epIn = null;
    	
    	// Non-bulk endpoints are ignored, and if several bulk endpoints share a direction, the
    	// last one seen is kept.
    	for(int i=0;i<mInterface.getEndpointCount();i++){
    		UsbEndpoint ep = mInterface.getEndpoint(i);
    		if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK){
    			if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epOut = ep;
                }else{
                	epIn = ep;
                }
    		}
    	}
    	
    	// The exception propagates out of setUsbInterface, which has already set mDevice,
    	// mConnection and mInterface.
    	if (epOut == null || epIn == null) {
            throw new IllegalArgumentException("not all endpoints found");
        }
    	
    	mEndpointOut = epOut;
        mEndpointIn = epIn;
    }
    
    /**
     * Writes command in chunks of at most MAX_TRANSFER_LENGTH bytes and returns how many bytes
     * were accepted; for example, 20000 bytes go out as 16384 and then 3616. Returns 0 when no
     * connection is held or on any exception, and stops at the first negative bulkTransfer result,
     * returning the count so far. Locking on this keeps chunks from two callers from interleaving.
     */
    public int sendCommand(byte command[]) {
		int wrote = 0;
		
		try{
			TextLog.log.o("sendCommand(" + command.length + ")");
			
			synchronized (this) {
				if (mConnection != null) {
					while (wrote < command.length) {
						int length = command.length - wrote;
						if (length >= MAX_TRANSFER_LENGTH){
							length = MAX_TRANSFER_LENGTH;
						}
						byte buffer[] = new byte[length];
						for (int i=0; i<buffer.length; i++) {
							buffer[i] = command[i + wrote];
						}
						
						// A timeout of 0 makes the call wait without a time limit.
						int transferredLength = mConnection.bulkTransfer(mEndpointOut, buffer, buffer.length, 0);
						if (transferredLength < 0) {
							break;
						}
						// Advancing by the reported count means that after a short transfer, the
						// remaining bytes go out in the next chunk.
						wrote = wrote + transferredLength;
						
						TextLog.log.o(TAG, "bulkTransfer(mEndpointOut): " + wrote);
					}
				}
			}
		}catch(Exception e){
			TextLog.log.o(TAG, "" + e.toString());
			wrote = 0;
		}
		
		return wrote;
	}
    
    /**
     * Integer.toHexString sign-extends negative bytes, so (byte)0x80 prints as ffffff80 while 0x05
     * prints as 5.
     */
    private String toHexString(byte array[]){
		if(array != null){
			StringBuffer buf = new StringBuffer();
			for(int i=0;i<array.length;i++){
				buf.append(Integer.toHexString(array[i]));
				if(i<array.length-1){ buf.append(" "); }
			}
			return buf.toString();
		}
		return null;
	}

	@Override
	public void run() {
		ByteBuffer buffer = ByteBuffer.wrap(mBuffer);
		// Captures the connection that is current at start; comparing it with mConnection on each
		// pass stops the loop once setUsbInterface replaces or clears it.
		UsbDeviceConnection connection = mConnection;
		UsbRequest request = new UsbRequest();
		request.initialize(connection,mEndpointIn);

		// request-loop
		while (true) {
			// put ByteBuffer to request-queue
			request.queue(buffer, buffer.capacity());

			// The loop ends once this connection is closed or replaced, or requestWait returns
			// something other than this request.
			if (connection == mConnection && connection.requestWait() == request) {
				TextLog.log.o(TAG, "got status " + toHexString(buffer.array()) );
				
				// When BxlService.transmitLastStatusBack returns false, the static recievedState
				// flag is set to true.
				if(!BxlService.transmitLastStatusBack(buffer.array(), mHandler, mActivity)){
					BxlService.recievedState = true;
				}
				
				try {
					// Waits 100 ms before queuing the next read.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					//ignore
				}
			}else{
				break;
			}
		}
		// Reached only through the break, once the connection has changed or requestWait returned
		// something other than this request.
		request.close();
		TextLog.log.o(TAG, "requestWait failed, exiting");
	}

}
