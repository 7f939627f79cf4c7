// Stand-in for the app's socket.io call server: a small working server on 127.0.0.1 for the examples
// and tests. One-to-one calls: `join` registers a user id, then call_* events and the webrtc_offer /
// webrtc_answer / webrtc_ice messages are relayed to the right user. Group calls: the mediasoup room
// protocol (createRoom, transports, produce/consume, media state, leaving).
// Usage: node server.js <port>; prints "listening <port>" once it accepts connections.
const http = require("http");
const { Server } = require("socket.io");

const port = Number(process.argv[2] || 3000);
const httpServer = http.createServer();
const io = new Server(httpServer);

/** Users in an accepted call, so a new call to them gets call_busy. */
const inCall = new Set();

const userRoom = (userId) => `user:${userId}`;
const isOnline = (userId) => (io.sockets.adapter.rooms.get(userRoom(userId)) || new Set()).size > 0;
const toUser = (userId, event, payload) => io.to(userRoom(userId)).emit(event, payload);

/**
 * Returns the function that sets a socket's event handlers. Each event is handled as it arrives:
 * handlers set with socket.on run a tick later and are skipped once the socket has disconnected, which
 * would drop an event (call_end, call_decline) that a client sends just before it disconnects.
 */
function onArrival(socket) {
  const handlers = {};
  socket.onAny((event, ...args) => handlers[event] && handlers[event](...args));
  return (event, handler) => { handlers[event] = handler; };
}

io.on("connection", (socket) => {
  const on = onArrival(socket);
  on("join", (userId) => {
    socket.data.userId = String(userId);
    socket.join(userRoom(socket.data.userId));
  });

  on("call_initiate", ({ callerId, receiverId, callType }) => {
    if (!isOnline(receiverId)) return socket.emit("call_failed", { callerId, receiverId });
    if (inCall.has(receiverId)) return socket.emit("call_busy", { callerId, receiverId });
    toUser(receiverId, "call_incoming", { callerId, receiverId, callType });
  });

  on("call_accept", ({ callerId, receiverId }) => {
    inCall.add(callerId);
    inCall.add(receiverId);
    toUser(callerId, "call_accepted", { callerId, receiverId });
  });

  on("call_decline", ({ callerId, receiverId }) => {
    toUser(callerId, "call_declined", { callerId, receiverId });
  });

  // The payload always names the caller first, so the other party is the one who did not send it.
  on("call_end", ({ callerId, receiverId }) => {
    inCall.delete(callerId);
    inCall.delete(receiverId);
    const other = socket.data.userId === callerId ? receiverId : callerId;
    toUser(other, "call_ended", { callerId, receiverId });
  });

  on("webrtc_offer", ({ receiverId, sdp }) =>
    toUser(receiverId, "webrtc_offer", { sdp, senderId: socket.data.userId }));

  on("webrtc_answer", ({ callerId, sdp }) =>
    toUser(callerId, "webrtc_answer", { sdp, senderId: socket.data.userId }));

  on("webrtc_ice", ({ receiverId, candidate, sdpMid, sdpMLineIndex }) =>
    toUser(receiverId, "webrtc_ice", { candidate, sdpMid, sdpMLineIndex, senderId: socket.data.userId }));
});

// Group calls: a room per group id, its peers keyed by socket id. The capabilities and transport
// parameters are well formed but fake: no media flows through this server.
const ROUTER_CAPS = {
  codecs: [
    { kind: "audio", mimeType: "audio/opus", clockRate: 48000, channels: 2, preferredPayloadType: 111 },
    { kind: "video", mimeType: "video/VP8", clockRate: 90000, preferredPayloadType: 96 },
  ],
  headerExtensions: [],
};
const rooms = new Map();
let nextId = 1;
const newId = (prefix) => `${prefix}-${nextId++}`;
const participantInfo = (peer) => ({ name: peer.userId });

function leaveRoom(socket) {
  const peer = socket.data.peer;
  if (!peer) return;
  socket.data.peer = undefined;
  const room = rooms.get(peer.roomId);
  room.delete(socket.id);
  for (const other of room.values()) other.socket.emit("participantLeft", { socketId: socket.id });
  if (room.size === 0) rooms.delete(peer.roomId);
}

io.on("connection", (socket) => {
  const on = onArrival(socket);
  const peerOf = (ack) => socket.data.peer || (ack && ack({ error: "Not in a room" }), undefined);
  const others = () => [...rooms.get(socket.data.peer.roomId).values()].filter((p) => p.socket !== socket);

  // The stand-in knows no group members, so the start of a group call is told to nobody.
  on("group_call_initiate", () => {});

  on("createRoom", ({ roomId }, ack) => {
    leaveRoom(socket);
    if (!rooms.has(roomId)) rooms.set(roomId, new Map());
    const peer = { socket, roomId, userId: socket.data.userId || socket.id, transports: new Set(), producers: new Map() };
    rooms.get(roomId).set(socket.id, peer);
    socket.data.peer = peer;
    ack({ rtpCapabilities: ROUTER_CAPS });
  });

  on("createTransport", ({ type }, ack) => {
    const peer = peerOf(ack);
    if (!peer) return;
    const id = newId(`transport-${type}`);
    peer.transports.add(id);
    ack({
      id,
      iceParameters: { usernameFragment: id, password: id, iceLite: true },
      iceCandidates: [{ foundation: "udp", ip: "127.0.0.1", port: 40000 + nextId, priority: 1, protocol: "udp", type: "host" }],
      dtlsParameters: { role: "auto", fingerprints: [{ algorithm: "sha-256", value: id }] },
    });
  });

  on("connectTransport", ({ transportId }, ack) => {
    const peer = peerOf(ack);
    if (peer) ack(peer.transports.has(transportId) ? {} : { error: `Unknown transport ${transportId}` });
  });

  on("produce", ({ transportId, kind }, ack) => {
    const peer = peerOf(ack);
    if (!peer) return;
    if (!peer.transports.has(transportId)) return ack({ error: `Unknown transport ${transportId}` });
    const id = newId(`producer-${kind}`);
    peer.producers.set(id, kind);
    ack({ id });
    for (const other of others()) {
      other.socket.emit("newProducer", { producerId: id, socketId: socket.id, participantInfo: participantInfo(peer) });
    }
  });

  on("getProducers", (ack) => {
    const peer = peerOf(ack);
    if (!peer) return;
    const producers = [];
    for (const p of rooms.get(peer.roomId).values()) {
      for (const [id, kind] of p.producers) producers.push({ id, kind, socketId: p.socket.id, participantInfo: participantInfo(p) });
    }
    ack({ producers });
  });

  on("consume", ({ producerId }, ack) => {
    const peer = peerOf(ack);
    if (!peer) return;
    const owner = [...rooms.get(peer.roomId).values()].find((p) => p.producers.has(producerId));
    if (!owner) return ack({ error: `Unknown producer ${producerId}` });
    const kind = owner.producers.get(producerId);
    ack({ id: newId(`consumer-${kind}`), producerId, kind, rtpParameters: { mid: producerId, codecs: [], encodings: [{}] } });
  });

  on("resumeConsumer", (_data, ack) => ack && ack({}));

  on("media_state_change", ({ video, audio }) => {
    if (!socket.data.peer) return;
    for (const other of others()) other.socket.emit("media_state_change", { socketId: socket.id, video, audio });
  });

  on("leaveRoom", () => leaveRoom(socket));
  socket.on("disconnect", () => leaveRoom(socket));
});

httpServer.listen(port, "127.0.0.1", () => console.log(`listening ${port}`));
