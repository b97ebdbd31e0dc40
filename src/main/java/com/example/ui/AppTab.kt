/*
 * Enumerates the six app screens, index and login through profile.
 */
package com.example.ui

enum class AppTab {
    INDEX, LOGIN, DASHBOARD, FILTER, HISTORY, PROFILE
}
