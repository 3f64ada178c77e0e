/*
 * Declares an empty final class with no fields or methods.
 */
package app.biometric;

public final class CameraDefaults {
}
