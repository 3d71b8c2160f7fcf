package com.zalralix.softphone;

/**
 * A video resolution, as PhoneManagerSettings holds for its limits.
 */
public class Resolution
{
}
