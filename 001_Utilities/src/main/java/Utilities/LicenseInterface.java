package Utilities;

/**
 * Marker shared by the licensing classes (License, ApplicationKeySetFX). They have no method in
 * common, so it declares none.
 */
public interface LicenseInterface
{
}
