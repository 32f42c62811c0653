package uk.co.galravik.nettools.model

enum class SwitchPortStatus { UP, DOWN, ERR_DISABLED, ADMIN_DOWN }
