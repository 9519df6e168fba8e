package com.ixmedex.doodlejumpandroid;

/**
 * Receives the messages that NotificationCenter dispatches; see NotificationCenter.registerMessageHandler.
 */
public interface MessageHandler
{
    int handleMessage(int msgId, Object msgData, int sender);
}
