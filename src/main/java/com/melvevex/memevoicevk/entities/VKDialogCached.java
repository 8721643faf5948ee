/*
 * Cached dialog row: owner, peer id, raw JSON data and message date.
 */
package com.melvevex.memevoicevk.entities;

public class VKDialogCached {
	public String owner,peer_id,jsonData;
	public long message_date;
}
