package com.velronia.xeams.readreceipt;

/**
 * This per-request class is submitted to the processing thread 
 *
 */
public class ReceiptRequest {
	String clientIp;
	String requestHeader;
}
