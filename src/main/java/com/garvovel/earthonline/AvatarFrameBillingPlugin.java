package com.garvovel.earthonline;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin that the web layer calls as "AvatarFrameBilling". It is registered with the
 * bridge; nothing in the project calls a method of it, so it declares none.
 */
@CapacitorPlugin(name = "AvatarFrameBilling")
public class AvatarFrameBillingPlugin extends Plugin {}
