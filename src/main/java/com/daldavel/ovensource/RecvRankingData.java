/*
 * Holds one ranking row: display strings, the player's hub id and an own-row flag.
 */
package com.daldavel.ovensource;

public class RecvRankingData {
	public String rank;
	public String nickname;
	public String score;
	public String country;
	public long hubuniqueid;
	public int mystate;	// 1: the player's own row
}
