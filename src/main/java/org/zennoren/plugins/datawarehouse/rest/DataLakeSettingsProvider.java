package org.zennoren.plugins.datawarehouse.rest;

/**
 * The data lake's settings for the web interface. Only registered in this build: it provides no
 * settings.
 */
public class DataLakeSettingsProvider {
}
