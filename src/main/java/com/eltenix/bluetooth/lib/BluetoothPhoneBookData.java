/*
 * A mutable entry used for contacts, call log lines and calls. All fields are null until set, and
 * it travels as Serializable in reply bundles.
 */
package com.eltenix.bluetooth.lib;

import java.io.Serializable;

/** A phonebook or call log entry, or a call: name, number and call type. */
public class BluetoothPhoneBookData implements Serializable {
	private String phoneName;
	private String phoneNumber;
	private String phoneBookCallType;

	public String getPhoneName() {
		return phoneName;
	}

	public void setPhoneName(String phoneName) {
		this.phoneName = phoneName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneBookCallType() {
		return phoneBookCallType;
	}

	public void setPhoneBookCallType(String phoneBookCallType) {
		this.phoneBookCallType = phoneBookCallType;
	}

	@Override
	public String toString() {
		// The type is left out when null: "name number" for a contact, "name number type 1" when a
		// type is set.
		return phoneName + " " + phoneNumber + (phoneBookCallType == null ? "" : " type " + phoneBookCallType);
	}
}
