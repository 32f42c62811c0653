package uk.co.galravik.nettools.model

/** Where the TDR pulse came from: the phone's USB adapter PHY, a switch CLI, or two phones. */
enum class TdrExecutionMode { USB_PHY, SWITCH_TELNET, DUAL_PHONE_REMOTE }
