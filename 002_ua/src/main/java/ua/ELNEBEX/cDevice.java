package ua.ELNEBEX;

import java.security.cert.Certificate;

// Description of external token (device)
public class cDevice 
{
	public long UsbSlot;         // Usb Slot Number
	public String DeviceType;    // Type of the token
	public Certificate crt;      // Certificate
	public String DeviceName;    // Name of the token
	public String DevicePath;    // Path of the token

	// Constructor
	public cDevice() 
	{
		// These defaults stay until a device is found and the fields are filled in.
		UsbSlot=-1;
		DeviceType="TokenUnknown";
		crt=null;
		DeviceName="";
		DevicePath="";
	}
}
