package com.tormerix.define;

/** The medium a card transaction runs on. */
public enum ConstParam {
	BUSI_ICC,
	BUSI_PICC
}
