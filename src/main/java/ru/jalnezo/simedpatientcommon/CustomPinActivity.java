package ru.jalnezo.simedpatientcommon;

import senatorov.roman.simedpatient_security.managers.AppLockActivity;

/**
 * The app's PIN screen, registered with the app lock in AndromedaApplication. Extra "type" 0
 * creates the PIN.
 */
public class CustomPinActivity extends AppLockActivity {
}
