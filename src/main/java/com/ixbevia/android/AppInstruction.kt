/*
 * Plain holder pairing an action name with an untyped payload.
 */
package com.ixbevia.android

data class AppInstruction (
    var action: String,
    var data: Any
)
