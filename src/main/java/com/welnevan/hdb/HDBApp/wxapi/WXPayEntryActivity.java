/*
 * Declares WXPayEntryActivity as an empty subclass of EntryActivity, so all of its behaviour comes
 * from that parent.
 */
package com.welnevan.hdb.HDBApp.wxapi;

public class WXPayEntryActivity extends EntryActivity {}
