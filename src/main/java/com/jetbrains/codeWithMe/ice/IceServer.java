package com.jetbrains.codeWithMe.ice;

import org.jetbrains.annotations.Nullable;

/** An ICE server: its STUN or TURN URL, and the username and credential a TURN server asks for. */
public record IceServer(String url, @Nullable String username, @Nullable String credential) {
}
