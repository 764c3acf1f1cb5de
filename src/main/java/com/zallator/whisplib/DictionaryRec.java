package com.zallator.whisplib;

/**
 * Record of the client's dictionary; WhispClient.onCreate only creates it.
 */
public class DictionaryRec
{
}
