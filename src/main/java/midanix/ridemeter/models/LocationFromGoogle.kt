package midanix.ridemeter.models

/**
 * The location part of a Google place geometry (GeometryFromGoogle.location); nothing reads its
 * fields yet.
 */
class LocationFromGoogle
