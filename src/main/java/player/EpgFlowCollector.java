/*
 * Receives each list of EPG responses from a flow, turns the entries whose stop time is still
 * ahead into Programs, and pushes one Epg for the fixed channel id into the view model's epg flow.
 * The view model and channel id are set at construction, so one collector serves a single channel.
 */
package player;

import br.cdn.tv.br.stbnative.data.model.EpgResponse;
import br.cdn.tv.br.stbnative.presentation.channel.data.Epg;
import br.cdn.tv.br.stbnative.presentation.channel.data.Program;
import br.cdn.tv.br.stbnative.utils.Common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

/**
 * Turns EPG responses into Programs and publishes them for the channel whose guide was fetched.
 */
public final class EpgFlowCollector implements FlowCollector {

    public final ChannelViewModel viewModel;
    public final int channelId;

    public EpgFlowCollector(ChannelViewModel channelViewModel, int channelId) {
        this.viewModel = channelViewModel;
        this.channelId = channelId;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        // The emitted value is cast unchecked to a List. A null or empty list emits nothing, so
        // subscribers keep their previous Epg.
        List list = (List) obj;
        if (list != null && (!list.isEmpty())) {
            ArrayList<Program> arrayList = new ArrayList<>();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                EpgResponse epgResponse = (EpgResponse) it.next();
                Common.Companion companion = Common.Companion;
                // A missing or unparseable stop time falls back to the current time, and such an
                // entry then normally fails the "still running" check below.
                Date stopDate = companion.getDateFromString(epgResponse.getStop());
                if (stopDate == null) {
                    stopDate = new Date();
                }
                Date startDate = companion.getDateFromString(epgResponse.getStart());
                // A missing start time becomes the current time, so the program is still kept if
                // its stop time lies ahead.
                if (startDate == null) {
                    startDate = new Date();
                }
                // Only programs that have not ended yet are kept.
                if (Calendar.getInstance().getTime().before(stopDate)) {
                    String title = epgResponse.getTitle();
                    // A null title is shown as "-".
                    arrayList.add(new Program(startDate, stopDate, title == null ? "-" : title));
                }
            }
            // tryEmit does not suspend.
            this.viewModel.getEpg().tryEmit(new Epg(this.channelId, arrayList, 0));
        }
        // Returns Unit without suspending, so the flow goes on to its next value at once.
        return Unit.INSTANCE;
    }
}
