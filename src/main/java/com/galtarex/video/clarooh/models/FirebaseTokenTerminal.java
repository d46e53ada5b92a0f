/*
 * Declares no fields or methods, so instances carry no data.
 */
package com.galtarex.video.clarooh.models;

public class FirebaseTokenTerminal {
}
