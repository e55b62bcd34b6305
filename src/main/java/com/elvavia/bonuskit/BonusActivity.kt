/*
 * Shows a vertical list of entries supplied by the delegate, and a preview fragment for the
 * selected entry. The delegate must be set before onCreate, because setup builds the list only if
 * it is still reachable. The selected index travels in the intent extra "indexStart". onStart,
 * onResume, focus gain and item clicks all pass through setUpPreview, which swaps the fragment,
 * toolbar title and cover. The close menu item sets isClosed before finishing; the up arrow
 * finishes without setting it.
 */
package com.elvavia.bonuskit

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.bonuskit.delegate.BonusActivityDelegate
import java.lang.ref.WeakReference
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class BonusActivity : AppCompatActivity(), OnItemViewClickListener {

    /**
     * The current preview; setUpPreview replaces it, and removePreview and onDestroy clear it.
     */
    private var fragment: Fragment? = null
    /**
     * Held weakly, so this activity does not keep the delegate alive; onDestroy clears it.
     */
    internal var delegate: WeakReference<BonusActivityDelegate>? = null
    private var onItemClickListener: RecyclerViewOnItemClickViewClickListener? = null
    /**
     * When non-null, setUpPreview shows it in coverthumb and moves guideline2 to 0.45.
     */
    internal var cover: Bitmap? = null
    /**
     * Set to true only by the close menu item.
     */
    var isClosed = false

    /**
     * Read from the "closeIsEnable" extra in onStart; controls whether the close item is visible.
     */
    private var closeIsEnable: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {

        // A recreated instance finishes, but the rest of onCreate still runs, because finish()
        // does not return early.
        if (savedInstanceState != null) {
            finish()
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bonus)

        // Phones stay in portrait; other devices keep free rotation.
        if (resources.getBoolean(R.bool.isPhone)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Only on API 28 and above: full screen, with content kept out of the display cutout.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        setup()

    }

    private fun setup() {
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.also { actionBar ->
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_activity_arrow_down)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        // If the delegate is gone, no adapter or touch listener is installed.
        delegate?.get()?.also { delegate ->
            val data = delegate.data()
            this.findViewById<RecyclerView>(R.id.recyclerview)?.also { recyclerView ->
                recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                recyclerView.adapter = BonusRecyclerAdapter(data)

                // Removes and releases any earlier listener first, so touches are never handled
                // twice.
                onItemClickListener?.also { recyclerView.removeOnItemTouchListener(it) }
                onItemClickListener?.release()
                onItemClickListener = null
                // This activity is passed, held weakly, in both roles, so clicks come back to
                // onItemViewClick.
                onItemClickListener = RecyclerViewOnItemClickViewClickListener(WeakReference(this@BonusActivity), WeakReference(this@BonusActivity))
                recyclerView.addOnItemTouchListener(onItemClickListener!!)

            }
        }
    }

    override fun onStart() {
        super.onStart()

        overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out)

        this.intent?.also {

            it.extras?.also {
                // With no extras, no preview is built and closeIsEnable stays true.
                setUpPreview(it.getInt("indexStart", 0))
                closeIsEnable =  it.getBoolean("closeIsEnable", true)
            }
        }

    }

    public override fun onResume() {
        super.onResume()

        this.intent?.extras?.also {
            // Defaults to 0 when the extra is missing.
            val indexStart = it.getInt("indexStart")
            setUpPreview(indexStart)
            this.findViewById<RecyclerView>(R.id.recyclerview)?.also { recyclerview ->
                recyclerview.adapter?.also { adapter ->
                    @OptIn(DelicateCoroutinesApi::class)
                    GlobalScope.launch(Dispatchers.Main) {
                        recyclerview.scrollToPosition(indexStart)
                        delay(200)
                        adapter.notifyItemRangeChanged(indexStart, 1, "Active")
                    }
                }
            }
        }
        // Calls the fragment's onResume directly instead of leaving it to the fragment manager.
        fragment?.onResume()
    }

    override fun onPause() {
        super.onPause()
        // The exit animation plays only when the activity is really finishing, not when it is
        // merely paused.
        if (isFinishing) {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_down)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Detaches the listener and adapter before the references below are released.
        this.findViewById<RecyclerView>(R.id.recyclerview)?.also { recyclerView ->
            onItemClickListener?.also {
                recyclerView.removeOnItemTouchListener(it)
            }
            recyclerView.adapter = null
        }
        delegate?.clear()
        delegate = null
        onItemClickListener?.release()
        onItemClickListener = null
        fragment?.onDestroy()
        fragment = null
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Each time focus returns, onResume runs again, which rebuilds the preview and repeats the
        // scroll.
        if (!hasFocus) {
            return
        }

        onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.bonus_menu, menu)
        // findItem can return null, hence the check.
        menu.findItem(R.id.close).also { closeMenuItem ->
            if (closeMenuItem != null) { closeMenuItem.isVisible = closeIsEnable }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            // Finishes without setting isClosed.
            android.R.id.home -> {
                finish()
            }

            R.id.close -> {
                isClosed = true
                finish()
            }

            else -> {}
        }

        // Always returns super's result, even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onItemViewClick(position: Int) {
        // The intent keeps the selection, so a later resume or focus gain shows it again.
        intent.putExtra("indexStart", position)
        setUpPreview(position)
        // Informs the delegate after the local preview is rebuilt.
        delegate?.get()?.clickAt(position)
        @OptIn(DelicateCoroutinesApi::class)
        GlobalScope.launch(Dispatchers.Main) {
            delay(700)
            fragment?.onResume()
        }
    }

    /**
     * index must be valid in delegate.data(), and that entry must be a Map with a String "title",
     * or the cast throws.
     */
    private fun setUpPreview(index: Int) {

        // Sends the "Active" payload for the selected row only.
        this.findViewById<RecyclerView?>(R.id.recyclerview)?.also { recyclerview ->
            recyclerview.adapter?.also { adapter ->
                adapter.notifyItemRangeChanged(index, 1, "Active")
            }
        }

        delegate?.get()?.also { delegate ->
            removePreview()
            fragment = delegate.bonusPreview(index)
            findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.toolbar_title).text = (delegate.data()[index]["title"]) as String
            this.findViewById<ImageView>(R.id.coverthumb)?.also { imageView ->
                imageView.setImageBitmap(cover)
            }
            // By default the cover is hidden and guideline2 sits at 0; a non-null cover overrides
            // both below.
            this.findViewById<ImageView>(R.id.coverthumb).visibility = View.GONE
            this.findViewById<Guideline>(R.id.guideline2)?.also { guideLine ->
                guideLine.setGuidelinePercent(0f)
            }

            if (cover != null) {
                this.findViewById<ImageView>(R.id.coverthumb).visibility = View.VISIBLE
                this.findViewById<Guideline>(R.id.guideline2)?.also { guideLine ->
                    guideLine.setGuidelinePercent(0.45f)
                }
            }

            fragment?.also { fragment ->
                val fragmentManager = this.supportFragmentManager
                fragmentManager.beginTransaction().also { transaction ->
                    transaction.replace(R.id.preview_container, fragment)
                    // commitNow attaches the fragment synchronously, so the onStart call below
                    // acts on an added fragment.
                    transaction.commitNow()
                }
                fragment.onStart()
            }
        }
    }

    private fun removePreview() {
        findViewById<ImageView>(R.id.coverthumb)?.setImageBitmap(null)
        fragment?.also { fragment ->
            val fragmentManager = this.supportFragmentManager
            fragmentManager.beginTransaction().also { transaction ->
                transaction.remove(fragment)
                // An asynchronous commit, unlike the commitNow used when adding.
                transaction.commit()
            }
        }
        fragment = null
    }
}
