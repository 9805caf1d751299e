// Stand-in for Flutter's embedding API (the host engine is not served by any registry): called members only.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

class ActivityPluginBinding(val activity: Activity)
