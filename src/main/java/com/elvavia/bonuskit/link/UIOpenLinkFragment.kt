package com.elvavia.bonuskit.link

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.fragment.app.Fragment
import com.elvavia.bonuskit.R

private const val ARG_URL = "URL"
private const val ARG_DELEGATE = "DELEGATE"

/**
 * A simple [Fragment] subclass.
 * Use the [UIOpenLinkFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class UIOpenLinkFragment : Fragment() {
    private var url: String? = null
    private var delegate: OpenLinkDelegate? = null
    private var startRotation = 0.0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString(ARG_URL)
            // The delegate is read from the arguments, so it is restored along with them. The factory
            // may leave it out.
            delegate = it.getSerializable(ARG_DELEGATE) as OpenLinkDelegate?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_u_i_open_link, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Returning true after loading the request in the same view keeps link navigation inside
        // this WebView instead of handing it to another app.
        requireView().findViewById<WebView?>(R.id.webview)?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                if (request != null && view != null) {
                    view.loadUrl(request.url.toString())
                }
                return true
            }
        }
        requireView().findViewById<WebView?>(R.id.webview)?.loadUrl(url!!)
        requireView().findViewById<WebView?>(R.id.webview)?.settings?.javaScriptEnabled = true
        // onStart runs again each time the fragment becomes visible, so the click listener is
        // replaced rather than stacked.
        requireView().findViewById<Button?>(R.id.toggle)?.setOnClickListener(null)
        requireView().findViewById<Button?>(R.id.toggle)?.setOnClickListener {
            // startRotation alternates between 0 and 180, so the button points one way in each
            // state.
            val endRotation = if (startRotation == 0.0f) 180.0f else 0.0f
            val animation = RotateAnimation(startRotation, endRotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            animation.duration = 1000
            // fillAfter keeps the rotated end state once the animation finishes. The next click
            // starts from that angle.
            animation.fillAfter = true
            it.startAnimation(animation)
            delegate?.toggleFullscreen()
            startRotation = endRotation
        }
    }

    override fun onDestroy() {
        view?.findViewById<Button?>(R.id.toggle)?.setOnClickListener(null)
        super.onDestroy()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param url The URL to load.
         * @param delegate Receives the fullscreen toggle requests.
         * @return A new instance of fragment UIOpenLinkFragment.
         */
        @JvmStatic
        fun newInstance(url: String, delegate: OpenLinkDelegate? = null) =
            UIOpenLinkFragment().apply {
                arguments = Bundle().apply {
                    // The URL is stored as a Serializable String and read back with getString.
                    putSerializable(ARG_URL, url)
                    putSerializable(ARG_DELEGATE, delegate)
                }
            }
    }
}
