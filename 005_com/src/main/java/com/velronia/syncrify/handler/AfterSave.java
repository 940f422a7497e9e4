/*
 * Inherits all of its behaviour unchanged from NextRunInfo and declares no members.
 */
package com.velronia.syncrify.handler;

public class AfterSave extends NextRunInfo {
}
