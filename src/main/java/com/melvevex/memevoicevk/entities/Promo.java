/*
 * Plain data holder for one promo entry's icon, title, text and URL.
 */
package com.melvevex.memevoicevk.entities;

public class Promo {
	public String icon;
	public String title;
	public String text;
	public String url;
}
