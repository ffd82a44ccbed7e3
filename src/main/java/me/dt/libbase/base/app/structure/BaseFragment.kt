package me.dt.libbase.base.app.structure

import androidx.fragment.app.Fragment

/** The base of the app's and its libraries' fragments. */
open class BaseFragment : Fragment()
