package location

import expo.modules.kotlin.exception.CodedException

/**
 * JavaScript callers see the code ERR_LOCATION_PERMISSION.
 */
internal class LocationPermissionException :
    CodedException("ERR_LOCATION_PERMISSION", "Location permission is not granted.", null)

/**
 * JavaScript callers see the code ERR_NO_LOCATION_PROVIDER.
 */
internal class NoEnabledLocationProviderException :
    CodedException("ERR_NO_LOCATION_PROVIDER", "No location provider is enabled.", null)

/**
 * JavaScript callers see the code ERR_LOCATION_UNAVAILABLE.
 */
internal class LocationUnavailableException :
    CodedException("ERR_LOCATION_UNAVAILABLE", "No position could be obtained.", null)
