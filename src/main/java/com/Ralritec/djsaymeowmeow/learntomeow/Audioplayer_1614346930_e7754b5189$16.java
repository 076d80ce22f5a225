/*
 * Listens for a lookup on behalf of the outer player: a result is passed with the item to its
 * static onLookupResult, and an error records the transaction id.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

final class Audioplayer_1614346930_e7754b5189$16 implements LookupRequest.Listener
{
	final Audioplayer_1614346930_e7754b5189 outer;
	final AudioItem item;

	Audioplayer_1614346930_e7754b5189$16(final Audioplayer_1614346930_e7754b5189 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final LookupResult result)
	{
		Audioplayer_1614346930_e7754b5189.onLookupResult(outer, item, result);
	}

	@Override
	public final void onError(final String transactionId, final int errorCode)
	{
		// Only codes -3 and -1 are recorded; any other error code leaves failedTransactionId
		// unchanged.
		if (errorCode == -3 || errorCode == -1)
		{
			outer.failedTransactionId = transactionId;
		}
	}
}
