package fragments

import app.ui.base.BaseFragment2

/** A fragment that carries one argument (kept in its arguments bundle). */
typealias ArgumentFragment<Args> = BaseFragment2<Args>
