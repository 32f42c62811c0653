package uk.co.galravik.nettools.model

enum class IpConfigMode { DHCP, STATIC }
