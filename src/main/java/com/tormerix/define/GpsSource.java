/*
 * Holds one reported position as text fields (latitude, lontitude, time, radius and a message)
 * with no parsing or checks; each field is null until its setter runs.
 */
package com.tormerix.define;

/** A position that the GPS service reported. */
public class GpsSource {

	private String latitude;
	private String lontitude;
	private String time;
	private String radius;
	private String msg;

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLontitude() {
		return lontitude;
	}

	public void setLontitude(String lontitude) {
		this.lontitude = lontitude;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getRadius() {
		return radius;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
