// Stand-in for PacketEvents' status response packet: the server-list answer as JSON.
package com.github.retrooper.packetevents.wrapper.status.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.google.gson.JsonObject;

public class WrapperStatusServerResponse extends PacketWrapper<WrapperStatusServerResponse> {
    private JsonObject component;

    public WrapperStatusServerResponse(JsonObject component) {
        super(PacketType.Status.Server.RESPONSE);
        this.component = component;
    }

    public WrapperStatusServerResponse(PacketSendEvent event) {
        super(event);
        // Deep-copies the earlier wrapper's JSON, whereas PacketEvents reads the response from the
        // packet's bytes.
        this.component = ((WrapperStatusServerResponse) sent).component.deepCopy();
    }

    public JsonObject getComponent() {
        return component;
    }

    public void setComponent(JsonObject component) {
        this.component = component;
    }
}
