/*
 * Exposes REST endpoints under /channels, open to any origin, that forward channel creation and
 * freezing to ChannelService and wrap each result in a Response with status 200.
 */
package com.solnoza.wschat.controller;

import com.solnoza.wschat.model.Response;
import com.solnoza.wschat.model.messages.CreateChannelMessage;
import com.solnoza.wschat.service.ChannelService;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
@RequestMapping("/channels")
@CrossOrigin(origins = "*")
public class ChannelController {

    private final ChannelService channelService;

    @PostMapping("/create")
    public ResponseEntity<Response> createChannel(@RequestBody CreateChannelMessage message){
        // Whatever createNewChannel returns becomes the data field; exceptions from the service
        // propagate instead of producing this response.
        return ResponseEntity.ok(Response.builder().data(channelService.createNewChannel(message)).status(HttpStatus.OK.value()).build());
    }

    /**
     * An HTTP DELETE on a channel id calls freezeChannel rather than a removal method and returns
     * its result as data.
     */
    @DeleteMapping(value = "/{channelId}")
    public ResponseEntity<Response> freezeChannel(@PathVariable String channelId){
        return ResponseEntity.ok(Response.builder().data(channelService.freezeChannel(channelId)).status(HttpStatus.OK.value()).build());
    }

}
