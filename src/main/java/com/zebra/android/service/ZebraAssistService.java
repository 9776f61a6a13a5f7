package com.zebra.android.service;
public class ZebraAssistService extends android.app.Service { public android.os.IBinder onBind(android.content.Intent i) { return null; } }
