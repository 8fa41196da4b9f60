package framework.context.list.adapter.display

/** Runnable used to post edit state animation calls to a view. */
class AnimateRunnable<T>(val holder: EditableListItemHolder<T>) : Runnable
{
  override fun run()
  {
    // Reads the current value at run time, so a change made while waiting for layout is honoured.
    EditableListItemHolder.animateEditState(holder, holder.editState.value)
  }
}
