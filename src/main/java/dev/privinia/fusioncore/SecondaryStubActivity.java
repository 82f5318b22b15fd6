/*
 * Reuses StubActivity's redirect unchanged under a separate activity class.
 */
package dev.privinia.fusioncore;

public final class SecondaryStubActivity extends StubActivity {
}
