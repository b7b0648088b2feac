/*
 * Holds network interface, address, configuration, protocol and device identity values as mutable
 * nullable properties, each defaulting to null, so an instance can be created empty and filled in
 * field by field.
 */
package com.starmicronics.stario10.internal.printerinformation

/**
 * Equality, hashing and copy cover every constructor property, with deviceStatus compared element
 * by element; because all properties are var, changing one alters the hash of an instance already
 * stored in a hash-based collection.
 */
data class NicInformation(
    var responseVersion: String? = null,
    var name: String? = null,

    var firmwareVersionMain: String? = null,
    var firmwareVersionBoot: String? = null,
    var pldRevision: String? = null,

    var ipVersion: Int? = null,
    var macAddress: String? = null,
    var ipAddress: String? = null,
    var ipAddressProtocol: String? = null,
    var subnetMask: String? = null,
    var gateway: String? = null,

    var configPrint: Boolean? = null,
    var configIPAddress: String? = null,
    var configSubnetMask: String? = null,
    var configGateway: String? = null,

    var dhcp: Boolean? = null,
    var rarp: Boolean? = null,

    var multiSession: Boolean? = null,

    var deviceManufacture: String? = null,
    var deviceCommandSet: String? = null,
    var deviceModel: String? = null,
    var deviceClass: String? = null,

    var hostName: String? = null,
    var usedPort: Int? = null,
    var usedIPAddress: String? = null,

    var deviceStatus: List<Byte>? = null,
    var nameDetail: String? = null,
    var productSerialNumber: String? = null
)
