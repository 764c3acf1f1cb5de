/*
 * Declares config load and save hooks whose bodies are empty.
 */
package com.zallator.whisplib;

class Notifications
{
    void LoadConfig()
    {
    }
    void SaveConfig()
    {
    }
}
