/*
 * Application subclass declared for the app; it overrides nothing from Application.
 */
package com.renvifen.app

import android.app.Application

class RenviFenApp : Application()
