/*
 * Serializable tile record: a title, a value and a TileType, all public and mutable, set together
 * by the constructor.
 */
package com.brivovio.qandroidapp.objects;

import java.io.Serializable;

public class QTile implements Serializable {

	public enum TileType {
		TTNone, TTLink, TTAPPUri, TTMail,
	}


	private static final long serialVersionUID = 6576406846710978106L;
	public String title;
	public String value;
	public TileType type;

	public QTile(String title, TileType type, String value) {
		this.title = title;
		this.type = type;
		this.value = value;
	}

}
