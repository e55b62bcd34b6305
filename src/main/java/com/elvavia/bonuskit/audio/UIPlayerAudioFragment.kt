/*
 * A fragment that shows audio player controls, passes the user's actions to a
 * UIPlayerAudioDelegate, and polls the delegate about once a second to refresh the time labels and
 * seek bar. onStart finds the views and wires the listeners, onResume matches the play button and
 * the polling timer to the delegate's state, and onDestroy detaches everything and stops the
 * timer. Each timer tick moves to the UI thread and stops polling once the state becomes 1 or 2.
 * The delegate reports times in milliseconds, but the seek bar counts whole seconds.
 */
package com.elvavia.bonuskit.audio

import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.elvavia.bonuskit.R
import com.elvavia.bonuskit.delegate.UIPlayerAudioDelegate
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class UIPlayerAudioFragment : Fragment(), SeekBar.OnSeekBarChangeListener {

    /**
     * Must be set by the host; every handler returns early while it is null, and the play button's
     * selection is then left unchanged.
     */
    var delegate: UIPlayerAudioDelegate? = null
    private var playbtn: Button? = null
    private var continuousbtn: Button? = null
    private var seekbar: SeekBar? = null
    private var duration: TextView? = null
    private var current: TextView? = null
    private var timer: Timer? = null
    private var task: TimerTask? = null
    private var ref: WeakReference<UIPlayerAudioFragment>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_u_i_player_audio, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Views are looked up through the activity's window rather than this fragment's own view.
        // Because onStart can run more than once, each listener is cleared and then set again.
        playbtn = activity?.findViewById(R.id.play)
        playbtn?.isSelected = true
        playbtn?.setOnClickListener(null)
        playbtn?.setOnClickListener {
            val delegate = delegate ?: return@setOnClickListener
            val state = delegate.state()
            // States 0, 1 and 2 mean the player is not playing
            if (state == 0 || state == 1 || state == 2) {
                // Starting playback also starts polling so the labels advance, and pausing stops
                // polling.
                delegate.play()
                setUpPlayButton(true)
                runTimer()
            } else {
                delegate.pause()
                setUpPlayButton(false)
                terminateTimer()
            }
        }

        continuousbtn = activity?.findViewById(R.id.continuous)
        // The default of true applies only when there is no arguments bundle at all; a bundle
        // without the "continuous" key gives false.
        continuousbtn?.isSelected = arguments?.getBoolean("continuous") ?: true
        continuousbtn?.setOnClickListener(null)
        continuousbtn?.setOnClickListener {
            val delegate = delegate ?: return@setOnClickListener
            // The selection flips first, and the new value is what the delegate receives.
            it.isSelected = !it.isSelected
            delegate.isContinuous(it.isSelected)
        }

        seekbar = activity?.findViewById(R.id.seek)
        seekbar?.setOnSeekBarChangeListener(this)

        val previous = activity?.findViewById<Button>(R.id.prev)
        previous?.setOnClickListener(null)
        previous?.setOnClickListener {
            val delegate = delegate ?: return@setOnClickListener
            delegate.prev10()
        }

        duration = activity?.findViewById(R.id.duration)
        current = activity?.findViewById(R.id.currentTime)

        // API 23 and later take the theme-aware overload, and older versions use the
        // single-argument one.
        val color = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resources.getColor(R.color.default_bgd, activity?.theme)
        } else {
            resources.getColor(R.color.default_bgd)
        }
        view?.setBackgroundColor(color)
    }

    override fun onResume() {
        super.onResume()
        val delegate = delegate ?: return
        val state = delegate.state()
        // Matches the UI to the player after a pause or restart, for example by restarting polling
        // if audio kept playing in the background.
        if (state == 0 || state == 1 || state == 2) {
            setUpPlayButton(false)
            terminateTimer()
        } else {
            setUpPlayButton(true)
            runTimer()
        }
    }

    override fun onDestroy() {
        playbtn?.setOnClickListener(null)
        playbtn = null
        continuousbtn?.setOnClickListener(null)
        continuousbtn = null
        activity?.findViewById<Button>(R.id.prev)?.setOnClickListener(null)
        seekbar?.setOnSeekBarChangeListener(null)
        seekbar = null
        duration = null
        current = null
        delegate = null
        terminateTimer()
        super.onDestroy()
    }

    fun setUpPlayButton(playing: Boolean) {
        // A selected play button means the audio is playing.
        if (delegate != null) {
            playbtn?.isSelected = playing
        }
    }

    private fun terminateTimer() {
        // Every step checks for null, so calling this when no timer is running does nothing.
        timer?.cancel()
        timer?.purge()
        ref?.clear()
        ref = null
        task = null
        timer = null
    }

    private fun runTimer() {
        // Tears down any earlier timer first, so at most one polling timer exists at a time.
        terminateTimer()
        timer = null
        timer = Timer()
        task = null
        ref?.clear()
        ref = null
        ref = WeakReference(this)
        val timerTask = object : TimerTask() {
            override fun run() {
                // The task runs on the Timer's background thread, so view updates are posted to
                // the main thread; while the fragment is detached, activity is null and the tick
                // is skipped.
                activity?.runOnUiThread {
                    setUpInfo()
                    val delegate = delegate
                    // Only states 1 and 2 end polling, while state 0 leaves the timer running.
                    if (delegate != null && (delegate.state() == 1 || delegate.state() == 2)) {
                        terminateTimer()
                        setUpPlayButton(false)
                    }
                }
            }
        }
        task = timerTask
        // The first tick comes after 100 ms and later ticks every 1000 ms.
        timer?.schedule(timerTask, 100, 1000)
    }

    internal fun setUpInfo() {
        delegate?.let {
            val durationMs = it.duration()
            // For example, 185400 ms gives a max of 185 and the label "03:05".
            seekbar?.max = (durationMs / 1000).toInt()
            duration?.text = DateUtils.formatElapsedTime(durationMs / 1000)
        }
        delegate?.let {
            val positionMs = it.currentTime()
            setProgressText()
            // Setting the progress from code calls onProgressChanged with fromUser false, so no
            // seek is sent back.
            seekbar?.progress = (positionMs / 1000).toInt()
        }
    }

    private fun setProgressText() {
        delegate?.let {
            val positionMs = it.currentTime()
            current?.text = DateUtils.formatElapsedTime(positionMs / 1000)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // Converts seconds back to milliseconds, so progress 42 becomes seek(42000).
            delegate?.seek(progress * 1000L)
            setProgressText()
        }
    }
}
