package com.lantario.auravault

import android.appwidget.AppWidgetProvider

class AuraVaultFavoritesWidgetProvider : AppWidgetProvider()
