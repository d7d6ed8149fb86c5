/*
 * Application subclass with no overrides or state of its own.
 */
package com.veldanor.host

import android.app.Application

class App : Application()
