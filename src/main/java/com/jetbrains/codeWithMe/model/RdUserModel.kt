package com.jetbrains.codeWithMe.model

// A participant of a session; the host is the one who shares the project
data class RdUserModel(val name: String, val host: Boolean = false)
